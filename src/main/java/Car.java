/**
 * One car of the race: the player's (index 0) or a rival's. Units are those of RaceScreen: 2560
 * per segment along the road, a road half-width of 896 sideways, 256 per degree of angle, speed
 * in units per second and time in ms.
 */
public final class Car {
	public static final int[] topSpeeds = {2400, 2800, 3200};
	public static final int[] accelerations = {500, 600, 700};

	public int colorIndex;
	public int position, rearPosition, segment, distance;
	public int lateralOffset, heading, yaw, steering, speed;
	public int lap, lapTime, lastLapTime, time, finishTime, score;
	public boolean finished, collided, hideRivals;
	public int place, points, totalPoints, roundPlace;

	private final int index;
	private int topSpeed, acceleration, raceTime, pending, lateralFine, lane;
	private boolean enabled;

	public Car(int index) {
		this.index = index;
		colorIndex = index % 4;
	}

	/**
	 * A new game: the car class 0..2 sets top speed and acceleration, a rival's pace falls with its
	 * index, and the championship total starts at 0.
	 */
	public final void setCarClass(int carClass) {
		totalPoints = 0;
		int pace = 100;
		if (index > 0) pace = 101 - 2 * index;
		topSpeed = topSpeeds[carClass] * pace / 100;
		acceleration = accelerations[carClass];
	}

	public final void setEnabled(boolean enabled) { this.enabled = enabled; }

	public final void update() {
		if (enabled) updateAi();
	}

	/** A new race: the car waits on its grid spot behind the start line. */
	public final void reset(boolean alone) {
		speed = 0; steering = 0; heading = 0; yaw = 0;
		lap = 0; lapTime = 0; lastLapTime = 0; time = 0; finishTime = 0; score = 0; raceTime = 0;
		finished = false; collided = false; hideRivals = alone;
		int spot = 0;
		if (!alone) spot = place - 1;
		// Spots are 256 apart, the odd ones on the right; distance makes the front spot lead.
		position = RaceScreen.trackLength - 256 * (spot + 1);
		lateralOffset = 0;
		if (!alone) lateralOffset = (spot % 2 * 2 - 1) * 448;
		lateralFine = lateralOffset << 8;
		lane = lateralOffset;
		pending = 0;
		distance = 2048 - 256 * (spot + 1);
		move(0);
	}

	/**
	 * One frame of driving: steer -1 left, 1 right; throttle 1 on, -1 brake. The car moves in
	 * steps of 20 ms, so that short frames lose nothing to rounding.
	 */
	public final void applyInput(int steer, int throttle) {
		if (finished) { steer = 0; throttle = -1; }
		collided = false;
		for (pending += RaceScreen.frameMillis; pending >= 20; pending -= 20) drive(steer, throttle);
	}

	private void drive(int steer, int throttle) {
		// 20 ms in seconds, 16.16 fixed point.
		int delta = 1311;
		// Steering moves toward the key at 60 degrees a second, and back to centre twice as fast.
		int target = steer * 6144;
		int rate = (steer == 0 ? 30720 : 15360) * delta >> 16;
		if (steering < target) steering = Math.min(target, steering + rate);
		else steering = Math.max(target, steering - rate);

		int limit = topSpeed;
		if (Math.abs(lateralOffset) > 896) limit = topSpeed / 3;
		if (throttle > 0 && speed < limit) speed = Math.min(limit, speed + (acceleration * delta >> 16));
		else if (throttle < 0) speed -= 3 * acceleration * delta >> 16;
		else speed -= acceleration / 4 * delta >> 16;
		if (speed > limit) speed = Math.max(limit, speed - (2 * acceleration * delta >> 16));
		if (speed < 0) speed = 0;

		if (RaceScreen.gameMode == 2) {
			for (int other = 7; other >= 0; other--) {
				Car car = RaceScreen.cars[other];
				int gap = gapTo(car);
				if (car != this && Math.abs(gap) < 320 && Math.abs(car.lateralOffset - lateralOffset) < 560) {
					collided = true;
					// The car behind drops below the speed of the one it ran into.
					if (gap >= 0) speed = Math.min(speed, car.speed) * 7 / 8;
				}
			}
		}

		int step = speed * delta >> 16;
		int turn = steering * step >> 9;
		heading += turn - RaceScreen.segmentCurves[segment] * step / 10;
		heading = Math.max(-15360, Math.min(15360, heading));
		yaw = (yaw + turn) % 92160;
		if (yaw < 0) yaw += 92160;
		// The sideways move is kept in 1/256 units.
		lateralFine = Math.max(-2048 << 8, Math.min(2048 << 8, lateralFine + step * RaceScreen.sin(heading)));
		lateralOffset = lateralFine >> 8;
		distance += step;
		if (!finished) { lapTime += 20; raceTime += 20; }
		move(step);
	}

	/** Moves the car along the road, counting the laps as it crosses the line. */
	private void move(int step) {
		position += step;
		if (position >= RaceScreen.trackLength) {
			position -= RaceScreen.trackLength;
			if (!finished) {
				if (lap > 0) {
					lastLapTime = lapTime;
					if (time == 0 || lapTime < time) time = lapTime;
				}
				if (lap == RaceScreen.lapCount) {
					finished = true;
					finishTime = raceTime;
					score = raceTime;
				} else {
					lap++;
					lapTime = 0;
				}
			}
		}
		segment = position / 2560;
		rearPosition = (position + 448) % RaceScreen.trackLength;
	}

	/** How far the car is ahead of this one, the shorter way round the lap. */
	private int gapTo(Car car) {
		int gap = car.position - position;
		if (gap < -RaceScreen.trackLength / 2) gap += RaceScreen.trackLength;
		if (gap > RaceScreen.trackLength / 2) gap -= RaceScreen.trackLength;
		return gap;
	}

	/** The speed this car takes through a segment: slower in the sharp curves. */
	private int paceFor(int curve) {
		curve = Math.abs(curve);
		if (curve >= 60) return topSpeed * 2 / 3;
		if (curve >= 45) return topSpeed * 4 / 5;
		return topSpeed;
	}

	/** A rival's driving for one frame: along its lane at its pace, round slower cars. */
	public final void updateAi() {
		byte[] curves = RaceScreen.segmentCurves;
		int curve = curves[segment];
		int ahead = curves[(position + 1280) / 2560];
		int wanted = Math.min(paceFor(curve), paceFor(ahead));
		// A slower car ahead in the lane sends it to the other lane.
		for (int other = 7; other >= 0 && RaceScreen.gameMode == 2; other--) {
			Car car = RaceScreen.cars[other];
			int gap = gapTo(car);
			if (gap > 0 && gap < 1024 && car.speed < speed && Math.abs(car.lateralOffset - lane) < 560) lane = -lane;
		}
		// The steering that holds the curve, corrected toward the lane.
		int aim = curve * 51 + 2 * (Math.max(-2560, Math.min(2560, 2 * (lane - lateralOffset))) - heading);
		int steer = 0;
		if (aim > steering + 256) steer = 1;
		if (aim < steering - 256) steer = -1;
		int throttle = 0;
		if (speed < wanted) throttle = 1;
		if (speed > wanted + 200) throttle = -1;
		applyInput(steer, throttle);
	}

	/** Takes a rival out of a qualifying session with the lap time its pace would drive. */
	public final void park() {
		speed = 0;
		// The lap starts from the grid: getting up to pace costs pace / (2 * acceleration) s.
		int millis = topSpeed * 500 / acceleration;
		for (int i = RaceScreen.segmentCount - 1; i >= 0; i--)
			millis += 2560000 / paceFor(RaceScreen.segmentCurves[i]);
		time = millis + RaceScreen.randomInt(millis / 50 + 1);
	}

	/** Integer square root; 0 for n <= 0. */
	public static final int sqrt(int n) {
		if (n <= 0) return 0;
		int root = n, next = (n + 1) / 2;
		while (next < root) { root = next; next = (root + n / root) / 2; }
		return root;
	}
}
