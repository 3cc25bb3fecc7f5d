/*
 * Carries one coaching program's id, name, description, int status flags, progress day and two
 * button captions. Every field starts at 0 or an empty string, so the no-argument constructor
 * leaves no nulls. toString returns the name.
 */
package com.meldavel.androidtracker.models;

public class CoachProgramItem {
	public int		program_id								= 0;
	public String	name									= "";
	public String	description								= "";
	public int		is_current_program						= 0;
	public int		ever_enrolled							= 0;
	public int		progress_day							= 0;
	public String	past_days_button_title					= "";
	public String	change_restart_button_title				= "";

	public CoachProgramItem() {
		;
	}

	/**
	 * Arguments are assigned to fields in order. Note that is_enrolled is stored in ever_enrolled
	 * and is_current in is_current_program.
	 */
	public CoachProgramItem(int progid, String progname, String desc, int is_current, int is_enrolled,
			int progress_day, String past_days_title, String change_restart_title) {

		this.program_id = progid;
		this.name = progname;
		this.description = desc;
		this.is_current_program = is_current;
		this.ever_enrolled = is_enrolled;
		this.progress_day = progress_day;
		this.past_days_button_title = past_days_title;
		this.change_restart_button_title = change_restart_title;
	}

	@Override
	public String toString() {
		return name;
	}
}
