// Stand-in (test and start class path only) for the BYD car API's signal ids: one nested class per
// device group, each holding the int id of every signal the app reads from that device.
package android.hardware.bydauto;

public final class BYDAutoFeatureIds {
    private BYDAutoFeatureIds() {}

    public static final class Adas {
        public static final int ADAS_TRAGET_1_STATUS = 0x1104, ADAS_TRAGET_1_TYPE = 0x1105, ADAS_TRAGET_1_X_AXIS = 0x1106, ADAS_TRAGET_1_Y_AXIS = 0x1107;
        public static final int ADAS_TRAGET_2_STATUS = 0x1108, ADAS_TRAGET_2_TYPE = 0x1109, ADAS_TRAGET_2_X_AXIS = 0x110a, ADAS_TRAGET_2_Y_AXIS = 0x110b;
        public static final int ADAS_TRAGET_3_STATUS = 0x110c, ADAS_TRAGET_3_TYPE = 0x110d, ADAS_TRAGET_3_X_AXIS = 0x110e, ADAS_TRAGET_3_Y_AXIS = 0x110f;
        public static final int ADAS_TRAGET_4_STATUS = 0x1110, ADAS_TRAGET_4_TYPE = 0x1111, ADAS_TRAGET_4_X_AXIS = 0x1112, ADAS_TRAGET_4_Y_AXIS = 0x1113;
        public static final int ADAS_TRAGET_5_STATUS = 0x1114, ADAS_TRAGET_5_TYPE = 0x1115, ADAS_TRAGET_5_X_AXIS = 0x1116, ADAS_TRAGET_5_Y_AXIS = 0x1117;
        public static final int ADAS_TRAGET_6_STATUS = 0x1118, ADAS_TRAGET_6_TYPE = 0x1119, ADAS_TRAGET_6_X_AXIS = 0x111a, ADAS_TRAGET_6_Y_AXIS = 0x111b;
        public static final int ADAS_TRAGET_7_STATUS = 0x111c, ADAS_TRAGET_7_TYPE = 0x111d, ADAS_TRAGET_7_X_AXIS = 0x111e, ADAS_TRAGET_7_Y_AXIS = 0x111f;
        public static final int ADAS_TRAGET_8_STATUS = 0x1120, ADAS_TRAGET_8_TYPE = 0x1121, ADAS_TRAGET_8_X_AXIS = 0x1122, ADAS_TRAGET_8_Y_AXIS = 0x1123;
        public static final int ADAS_TRAGET_9_STATUS = 0x1124, ADAS_TRAGET_9_TYPE = 0x1125, ADAS_TRAGET_9_X_AXIS = 0x1126, ADAS_TRAGET_9_Y_AXIS = 0x1127;
        public static final int ADAS_TRAGET_10_STATUS = 0x1128, ADAS_TRAGET_10_TYPE = 0x1129, ADAS_TRAGET_10_X_AXIS = 0x112a, ADAS_TRAGET_10_Y_AXIS = 0x112b;
        public static final int ADAS_TRAGET_11_STATUS = 0x112c, ADAS_TRAGET_11_TYPE = 0x112d, ADAS_TRAGET_11_X_AXIS = 0x112e, ADAS_TRAGET_11_Y_AXIS = 0x112f;
        public static final int ADAS_TRAGET_12_STATUS = 0x1130, ADAS_TRAGET_12_TYPE = 0x1131, ADAS_TRAGET_12_X_AXIS = 0x1132, ADAS_TRAGET_12_Y_AXIS = 0x1133;
        public static final int ADAS_FRONT_VEHICLE_STATUS = 0x1001, ADAS_FRONT_VEHICLE_DISTANCE = 0x1002;
        public static final int ADAS_LEFT_LANE_LINE_TYPE = 0x1003, ADAS_RIGHT_LANE_LINE_TYPE = 0x1004;
        public static final int ADAS_FL_BLIND_SPOT_ALARM_ACTIVE_SIGNAL_STATUS = 0x1005;
        public static final int ADAS_FR_BLIND_SPOT_ALARM_ACTIVE_SIGNAL_STATUS = 0x1006;
        public static final int ADAS_ACC_MODE = 0x1007, ADAS_TJA_ICA_STATE = 0x1008;
    }

    public static final class Statistic {
        public static final int STATISTIC_BATTERY_HEALTHY_INDEX = 0x2001;
        public static final int STATISTIC_HIGHEST_BATTERY_VOLTAGE = 0x2002, STATISTIC_LOWEST_BATTERY_VOLTAGE = 0x2003;
        public static final int STATISTIC_HIGHEST_BATTERY_TEMP = 0x2004, STATISTIC_LOWEST_BATTERY_TEMP = 0x2005;
        public static final int STATISTIC_AVERAGE_BATTERY_TEMP = 0x2006, STATISTIC_INSTANTANEOUS_CURRENT = 0x2007;
    }

    public static final class Energy {
        public static final int ENERGY_HIGH_SIDE_VOLTAGE = 0x3001;
    }
}
