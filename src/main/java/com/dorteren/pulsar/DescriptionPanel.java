/*
 * Edits the free-text description of Global.query in a single text area. dataChanged loads
 * Global.query.description.text without reporting a change, commitData writes the text back, and
 * typing or delete reports through the onChange callback.
 */
package com.dorteren.pulsar;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DescriptionPanel extends JPanel {
	private static final long serialVersionUID = 8311594200532982344L;
	
	private JScrollPane scrollPane = new JScrollPane();
	private JTextArea textArea = new JTextArea();
	
	private Changeable onChange = null;

	public DescriptionPanel(){
		createPanel();
		languageChanged();
	}

	private void createPanel(){
		this.setLayout(new BorderLayout());
		this.add(scrollPane, BorderLayout.CENTER);
		createScrollPane();
	}
	
	private void createScrollPane(){
		scrollPane.setViewportView(textArea);
		createTextArea();
	}
	
	private void createTextArea(){
		// Every document change, including text set by code, reaches changed(); clear and
		// dataChanged detach onChange so their loads are not reported.
		textArea.getDocument().addDocumentListener(
	      	new DocumentListener() {
	      		public void changedUpdate(DocumentEvent e) {
	      			descriptionTextArea_changeUpdate(e);
	      		}

	      		public void removeUpdate(DocumentEvent e) {
	      			descriptionTextArea_removeUpdate(e);
	      		}
		
	      		public void insertUpdate(DocumentEvent e) {
	      			descriptionTextArea_insertUpdate(e);
	      		}
	      	});
	}

	private void descriptionTextArea_changeUpdate(DocumentEvent e){
		changed();
	}

	private void descriptionTextArea_removeUpdate(DocumentEvent e){
		changed();
	}

	private void descriptionTextArea_insertUpdate(DocumentEvent e){
		changed();
	}
	
	public void setOnChange(Changeable onChange){
		this.onChange = onChange;
	}
	
	/**
	 * Reports a change even when the text was already empty; non-empty text reports twice, once
	 * through the document listener.
	 */
	public void delete(){
		textArea.setText("");
		changed();
	}
	
	/**
	 * Unlike delete, clearing does not report a change: onChange is detached while the text empties.
	 */
	public void clear(){
		Changeable onChange = this.onChange;
		this.onChange = null;
		textArea.setText("");
		this.onChange = onChange;
	}
	
	private void changed(){
		if (this.onChange != null)
			this.onChange.changed();
	}
	
	public void languageChanged(){
		
	}
	
	public void dataChanged(){
		Changeable onChange = this.onChange;
		this.onChange = null;
		
		// Global.query must be set before this is called.
		textArea.setText(Global.query.description.text);
		textArea.setCaretPosition(0);
		
		this.onChange = onChange; 
	}
	
	public void gotoFirstRecord(){
		// Only moves the caret to the start; this panel has no records to select.
		textArea.setCaretPosition(0);
	}
	
	public void gotoLastRecord(){
		
	}
	
	public void commitData(){
		// Typing changes only the text area, so this must run before description.text is read or
		// saved.
		Global.query.description.text = textArea.getText();
	}
	
}
