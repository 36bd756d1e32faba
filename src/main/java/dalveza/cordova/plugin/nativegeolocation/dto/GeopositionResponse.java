package dalveza.cordova.plugin.nativegeolocation.dto;

public class GeopositionResponse {

	private CoordinatesResponse coords;
	// No caller sets it: the position is taken when the response is made.
	private final long timestamp = System.currentTimeMillis();

	public CoordinatesResponse getCoords() {
		return coords;
	}

	public void setCoords(CoordinatesResponse coords) {
		this.coords = coords;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
