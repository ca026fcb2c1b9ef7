/*
 * Holds a dialog's title, message and details link; the constructor takes the title first.
 */
package com.privotec.mobile.acs.services;

public class DialogInfoMessage {

	public String message;
	public String title;
	public String detailsLink;
	
	public DialogInfoMessage(String pTitle, String pMessage, String pDetails) {
		message = pMessage;
		title = pTitle;
		detailsLink = pDetails;
	}
	
	
}
