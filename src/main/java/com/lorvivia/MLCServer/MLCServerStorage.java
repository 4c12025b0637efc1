/*
 * Holds data arriving from the client: command confirmations, button events, free-text input and
 * the readings of eight sensors. SensorsStorage keeps one MLCSensor per type number, and each of
 * its String overloads resolves the sensor name to that number before delegating to the matching
 * int overload. A reading is handed out once unless streaming mode is on, in which case the last
 * value keeps being returned. Switching streaming mode in either direction discards any pending
 * reading.
 */
package com.lorvivia.MLCServer;

/**
 * Storage class for incoming data from MLCClient.
 */

public class MLCServerStorage {
	public static class CommandConfirmation {
		private int id;
		private boolean ok;

		public CommandConfirmation(int id, boolean ok){
			this.id = id;
			this.ok = ok;
		}
		
		public boolean isOK(){
			return ok;
		}

		public int getID() {
			return id;
		}

		/**
		 * Matches when both id and ok are equal; as an overload taking CommandConfirmation rather
		 * than Object, it is not used by Object.equals callers or hash-based collections.
		 */
		boolean equals(CommandConfirmation other) {
			if (other.getID() != this.id || other.isOK() != this.ok) return false;
			else return true;
		}

	}

	public static class ButtonEvent {
		public static short DOWN = 2;
		public static short UP = 3;
		protected short type;
		protected int id;
		
		public ButtonEvent(int id, short type){
			this.id = id;
			this.type = type;
		}
		
		public int getID() {
			return id;
		}
		
		public short getType(){
			return type;
		}
		
	}

	public static class UserInput {
		private String userInput;

		public UserInput(String userInput){
			this.userInput = userInput;
		}
		
		public String getUserInput(){
			return userInput;
		}
		
	}

	public static class SensorsStorage {
		/**
		 * Slot i holds the sensor of type i+1, so type numbers 1 to 8 map to indices 0 to 7.
		 */
		private MLCSensor[] sensorArray = new MLCSensor[8];

		public SensorsStorage() {
			for (short i = 0; i < 8; i++) {
				sensorArray[i] = new MLCSensor(i+1);
			}
		}

		public void parseCommand(String command) {
		}
		
		/**
		 * An unknown name resolves to 0, which indexes slot -1 and throws
		 * ArrayIndexOutOfBoundsException; for example "light" resolves to 5 and lands in slot 4.
		 */
		public void setValue (String sensor, double[] value){
			int type = MLCSensor.resolveSensorType(sensor);
			setValue(type, value);
		}
		
		/**
		 * The sensor number must be 1 to 8; the array is stored as given, replacing the one
		 * allocated at construction.
		 */
		public void setValue (int sensor, double[] value){
			sensorArray[sensor-1].setValue(value);
		}
		
		public double[] getValue(String sensor){
			int type = MLCSensor.resolveSensorType(sensor);
			return getValue(type);
		}
		
		public double[] getValue(int sensor){
			return sensorArray[sensor-1].getValue();
		}

		public void setSensorInfo(String sensor, String info) {
			int type = MLCSensor.resolveSensorType(sensor);
			setSensorInfo(type, info);
		}
		
		public void setSensorInfo(int sensor, String info) {
			sensorArray[sensor-1].setSensorInfo(info);
		}
		
		public String getSensorInfo(String sensor) {
			int type = MLCSensor.resolveSensorType(sensor);
			return getSensorInfo(type);
		}
		
		public String getSensorInfo(int sensor) {
			return sensorArray[sensor-1].getSensorInfo();
		}

		public boolean isStreaming(String sensor) {
			int type = MLCSensor.resolveSensorType(sensor);
			return isStreaming(type);
		}
		
		public boolean isStreaming(int sensor) {
			return sensorArray[sensor-1].isStreaming();
		}
		
		public void setStreaming(String sensor, boolean streamingMode) {
			int type = MLCSensor.resolveSensorType(sensor);
			setStreaming(type, streamingMode);
		}
		
		public void setStreaming(int sensor, boolean streamingMode) {
			sensorArray[sensor-1].setStreaming(streamingMode);
		}

		/**
		 * Only clears the exists flag; the stored value, info and streaming mode stay readable.
		 */
		public void deactivateSensor(int sensor) {
			sensorArray[sensor-1].deactivateSensor();
		}

		public boolean exists(String sensor) {
			int type = MLCSensor.resolveSensorType(sensor);
			return exists(type);
		}
		
		public boolean exists(int sensor) {
			return sensorArray[sensor-1].exists();
		}

	}

	public static class MLCSensor {
		public static final int TYPE_ACCELEROMETER = 1;
		public static final int TYPE_MAGNETIC_FIELD = 2;
		public static final int TYPE_ORIENTATION = 3;
		public static final int TYPE_GYROSCOPE = 4;
		public static final int TYPE_LIGHT = 5;
		public static final int TYPE_PRESSURE = 6;
		public static final int TYPE_TEMPERATURE = 7;
		public static final int TYPE_PROXIMITY = 8;

		private int type;
		private double[] value;
		private boolean hasNewValue;
		private String sensorInfo = null;
		private boolean exists;
		private boolean streamingMode = false;

		/**
		 * Leaves exists false and value null, unlike the typed constructors.
		 */
		public MLCSensor() {
			hasNewValue = false;
			type = 0;
		}

		public MLCSensor(String type) {
			hasNewValue = false;
			exists = true;
			setType(type);
			initStorage();
		}

		public MLCSensor(int type) {
			hasNewValue = false;
			exists = true;
			setType(type);
			initStorage();
		}

		private void initStorage() {
			// Types 1 to 4 get three components, types 5 to 8 one; type 0 or an unrecognised type
			// leaves value null.
			if (type >= TYPE_ACCELEROMETER & type <= TYPE_GYROSCOPE) {
				value = new double[3];
			}

			if (type >= TYPE_LIGHT & type <= TYPE_PROXIMITY) {
				value = new double[1];
			}
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setType(String type) {
			this.type = resolveSensorType(type);
		}

		/**
		 * Matching is exact and case-sensitive, any unmatched name yields 0, and a null name
		 * throws NullPointerException.
		 */
		public static int resolveSensorType(String sensor) {
			int type = 0;
			if (sensor.equals("accelerometer"))
				type = TYPE_ACCELEROMETER;
			if (sensor.equals("pressure"))
				type = TYPE_PRESSURE;
			if (sensor.equals("gyroscope"))
				type = TYPE_GYROSCOPE;
			if (sensor.equals("proximity"))
				type = TYPE_PROXIMITY;
			if (sensor.equals("orientation"))
				type = TYPE_ORIENTATION;
			if (sensor.equals("temperature"))
				type = TYPE_TEMPERATURE;
			if (sensor.equals("light"))
				type = TYPE_LIGHT;
			if (sensor.equals("magneticfield"))
				type = TYPE_MAGNETIC_FIELD;
			return type;
		}

		public static boolean isValidSensor(String sensor) {
			if (resolveSensorType(sensor) != 0)
				return true;
			else
				return false;
		}

		public double[] getValue() {
			// After setValue, the first call returns the array and clears the flag so a second
			// call gets null; in streaming mode every call returns the same stored array, not a
			// copy.
			if (hasNewValue) {
				if (!streamingMode) hasNewValue = false;
				return value;
			} else
				return null;
		}

		public void setValue(double[] newValue) {
			hasNewValue = true;
			value = newValue;
		}

		public boolean hasNewValue() {
			return hasNewValue;
		}

		public String getSensorInfo() {
			return sensorInfo;
		}

		public void setSensorInfo(String sensorInfo) {
			this.sensorInfo = sensorInfo;
		}

		public void setStreaming(boolean streamingMode) {
			// Clearing here means a reading stored before the mode change is not returned after
			// it.
			hasNewValue = false;
			this.streamingMode = streamingMode;
		}
		
		public boolean isStreaming() {
			return streamingMode;
		}

		public void deactivateSensor() {
			exists = false;
		}

		public boolean exists() {
			return exists;
		}

	}

}
