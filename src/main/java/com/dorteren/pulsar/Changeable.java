/*
 * Callback through which a panel reports that its data was edited.
 */
package com.dorteren.pulsar;

public interface Changeable {
	public void changed();
}
