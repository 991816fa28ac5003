/*
 * Holds one board's description in public fields (identity, processor, size, battery type,
 * high-speed flag, minimum voltage and memory range) and exposes them through read-only getters,
 * several of which return the same field under a second name.
 */
package app.milerex;

public final class BoardInfo {
	public int id;
	public String name;
	public String processor;
	public int size;
	public int batteryType;
	public boolean highSpeed;
	public float minVoltage = 0.0f;
	public int memStart;
	public int memEnd;

	public final int getMemStart() {
		return this.memStart;
	}

	public final int getMemEnd() {
		return this.memEnd;
	}

	public final float getMinVoltage() {
		return this.minVoltage;
	}

	public final int getBatteryType() {
		return this.batteryType;
	}

	public final boolean supportsHighSpeed() {
		return this.highSpeed;
	}
	
	/**
	 * Returns highSpeed, the same value supportsHighSpeed gives.
	 */
	public final boolean isEnabled() {
		return this.highSpeed;
	}
	
	public final int getIndex() {
		return this.id;
	}
	
	public final int getType() {
		return this.batteryType;
	}
	
	public final int getSize() {
		return this.size;
	}
	
	public final String getName() {
		return this.name;
	}
	
	public final float getScale() {
		return this.minVoltage;
	}

	@Override
	public final String toString() {
		// Lists six fields only, leaving out minVoltage and the memory bounds.
		return "[\"" + this.name + "\", " + this.id + ", " + this.processor + ", " + this.size + ", " + this.batteryType + ", " + this.highSpeed + "]";
	}

} // BoardInfo
