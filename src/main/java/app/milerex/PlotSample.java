package app.milerex;

/**
 * One sample of a plot or point display: x from the robot and its value (y).
 */
public final class PlotSample {

	public float x;
	public float value;

	public PlotSample(float x, float value) {
		this.x = x;
		this.value = value;
	}
}
