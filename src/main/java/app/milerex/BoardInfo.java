package app.milerex;

public final class BoardInfo {
	public int index;
	public String name;
	public String description;
	public int size;
	public int type;
	public boolean enabled;
	/**
	 * Defaults to 0.0f unless set. The other fields keep the Java defaults.
	 */
	public float scale = 0.0f;
	public int memStart;
	public int memEnd;

	public final int getMemStart() {
		return this.memStart;
	}

	public final int getMemEnd() {
		return this.memEnd;
	}

	public final float getMinVoltage() {
		return this.scale;
	}

	public final int getBatteryType() {
		return this.type;
	}

	public final boolean supportsHighSpeed() {
		return this.enabled;
	}
	
	public final boolean isEnabled() {
		return this.enabled;
	}
	
	public final int getIndex() {
		return this.index;
	}
	
	public final int getType() {
		return this.type;
	}
	
	public final int getSize() {
		return this.size;
	}
	
	public final String getName() {
		return this.name;
	}
	
	public final float getScale() {
		return this.scale;
	}

	@Override
	public final String toString() {
		// Only the name is quoted, and null fields print as "null".
		return "[\"" + this.name + "\", " + this.index + ", " + this.description + ", " + this.size + ", " + this.type + ", " + this.enabled + "]";
	}

} // BoardInfo
