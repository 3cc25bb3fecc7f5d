/*
 * A search result entry for an exercise. Equality is by value on id, description, type and
 * category, and the hash comes from the id alone, so equal items always hash alike. The public
 * constructors chain toward the widest one, which assigns every field.
 */
package com.meldavel.androidtracker.models;

public class FitnessSearchItem {
	public long		id;
	public String	description;
	public String	equation;
	public boolean	isFav;
	public long		favId;
	public int		category;
	public int		type;
	public long		demoId;

	FitnessSearchItem() {

		;
	}

	public FitnessSearchItem(long id, String desc, int category, String equat, long demoId, int type) {
		this(id, desc, category, equat, demoId, type, false);
	}

	/**
	 * Passes favId 0 down the chain, then reuses the id as favId for type 2. For example, id 42
	 * with type 2 ends with favId 42.
	 */
	public FitnessSearchItem(long id, String desc, int category, String equat, long demoId, int type, boolean isFav) {

		this(id, desc, category, equat, demoId, type, isFav, 0);
		if (type == 2) {
			favId = id;
		}
	}

	public FitnessSearchItem(long id, String desc, int category, String equat, long demoId, int type, boolean isFav,
			long favId) {

		this.id = id;
		description = desc;
		this.category = category;
		equation = equat;
		this.demoId = demoId;
		this.type = type;
		this.isFav = isFav;
		this.favId = favId;
	}

	@Override
	public String toString() {
		// Lowercases using the default locale. A null description throws a NullPointerException
		// here.
		return this.description.toLowerCase();
	}

	public int getCategory() {
		return this.category;
	}

	public long getDemoID() {
		return this.demoId;
	}

	@Override
	public boolean equals(Object o) {

		return o != null && o instanceof FitnessSearchItem
				&& this.id == ((FitnessSearchItem) o).id
				&& this.description.equals(((FitnessSearchItem) o).description)
				&& this.type == ((FitnessSearchItem) o).type
				&& this.category == ((FitnessSearchItem) o).category;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR-ing its high and low halves, the same as
		// Long.hashCode.
		return (int) (id ^ (id >>> 32));
	}
}
