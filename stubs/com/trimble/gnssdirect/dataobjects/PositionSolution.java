// Stand-in for the Trimble GNSS SDK's position solution, as read by TrimbleGpsReader: solution type,
// DOPs, position (latitude/longitude in radians), heading (radians), horizontal speed and
// horizontal/vertical accuracy. The stand-in engine never delivers one.
package com.trimble.gnssdirect.dataobjects;

public class PositionSolution {

    private final Augmentation augmentation;
    private final DopInfo dopInfo;
    private final Position position;
    private final Heading heading;
    private final Velocity2D velocity2D;
    private final Cea cea;

    public PositionSolution(Augmentation augmentation, DopInfo dopInfo, Position position,
                            Heading heading, Velocity2D velocity2D, Cea cea) {
        this.augmentation = augmentation;
        this.dopInfo = dopInfo;
        this.position = position;
        this.heading = heading;
        this.velocity2D = velocity2D;
        this.cea = cea;
    }

    public Augmentation augmentation() { return augmentation; }
    public DopInfo dopInfo() { return dopInfo; }
    public Position position() { return position; }
    public Heading heading() { return heading; }
    public Velocity2D velocity2D() { return velocity2D; }
    public Cea cea() { return cea; }

    public static class Augmentation {
        private final SolutionType solutionType;
        public Augmentation(SolutionType solutionType) { this.solutionType = solutionType; }
        public SolutionType solutionType() { return solutionType; }
    }

    public static class SolutionType {
        private final int typeId;
        public SolutionType(int typeId) { this.typeId = typeId; }
        public int typeId() { return typeId; }
    }

    public static class DopInfo {
        private final double pdop, hdop, vdop;
        public DopInfo(double pdop, double hdop, double vdop) { this.pdop = pdop; this.hdop = hdop; this.vdop = vdop; }
        public double PDOP() { return pdop; }
        public double HDOP() { return hdop; }
        public double VDOP() { return vdop; }
    }

    public static class Position {
        private final double latitude, longitude, altitude;
        public Position(double latitude, double longitude, double altitude) { this.latitude = latitude; this.longitude = longitude; this.altitude = altitude; }
        public double latitude() { return latitude; }
        public double longitude() { return longitude; }
        public double altitude() { return altitude; }
    }

    public static class Heading {
        private final double locked;
        public Heading(double locked) { this.locked = locked; }
        public double locked() { return locked; }
    }

    public static class Velocity2D {
        private final double horizontal;
        public Velocity2D(double horizontal) { this.horizontal = horizontal; }
        public double horizontal() { return horizontal; }
    }

    /** Circular error (horizontal) and vertical error, in metres. */
    public static class Cea {
        private final double horizontal, vertical;
        public Cea(double horizontal, double vertical) { this.horizontal = horizontal; this.vertical = vertical; }
        public double horizontal() { return horizontal; }
        public double vertical() { return vertical; }
    }
}
