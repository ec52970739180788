/*
 * Base read thread: run calls performRead only when isConnectionOpened is true, and here it
 * returns false while read returns false and the connection methods do nothing. performRead always
 * closes the connection, then commits or rolls back Global.data's new records depending on
 * success.
 */
package com.dorteren.pulsar;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class ReadThread extends Thread
{
	private boolean m_bJobDone;
	protected int m_iError = 0;

	public boolean isJobDone()
	{
		return m_bJobDone;
	}
	public int getError()
	{
		return m_iError;
	}
	public void openConnection()
	{
	}
	public boolean isConnectionOpened()
	{
		return false;
	}
	public void closeConnection()
	{
	}

	public boolean performRead()
	{
		boolean jobSuccess = false;
		try
		{
			jobSuccess = read();
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}

		closeConnection();
		// keep newly read records only if the whole read succeeded
		if (jobSuccess)
			Global.data.commitNewAdded();
		else
			Global.data.rollbackNewAdded();

		return jobSuccess;
	}

	protected boolean read() throws ReadDialog.FailureException, ReadDialog.WrongPlaceException
	{
		return false;
	}
	public int getProgress()
	{
		throw new NotImplementedException();
	}

	public void run()
	{
		if (isConnectionOpened())
			m_bJobDone = performRead();
	}
}
