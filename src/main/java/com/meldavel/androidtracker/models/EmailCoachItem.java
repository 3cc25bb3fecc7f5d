/*
 * Holds one coach email entry: a question id, subject, date string and int flags for replied,
 * clarification and read. Fields start at 0 or empty, and toString returns the subject.
 */
package com.meldavel.androidtracker.models;

public class EmailCoachItem {
	public int		qid						= 0;
	public String	subject					= "";
	public int		repliedFlag				= 0;
	public String	emailDate				= "";
	public int		clarificationFlag		= 0;
	public int		readFlag				= 0;

	public EmailCoachItem() {
		;
	}

	/**
	 * This shorter constructor leaves clarificationFlag and readFlag at their default of 0.
	 */
	public EmailCoachItem(int qid, String subject, int repliedFlag, String emailDate) {

		this.qid = qid;
		this.subject = subject;
		this.repliedFlag = repliedFlag;
		this.emailDate = emailDate;
	}

	public EmailCoachItem(int qid, String subject, int repliedFlag, String emailDate, int clarificationFlag,
			int iReadFlag) {

		this.qid = qid;
		this.subject = subject;
		this.repliedFlag = repliedFlag;
		this.emailDate = emailDate;
		this.clarificationFlag = clarificationFlag;
		this.readFlag = iReadFlag;
	}

	@Override
	public String toString() {
		return subject;
	}
}
