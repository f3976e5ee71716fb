/*
 * Holds three lookup tables that turn protocol codes into Android string resource ids: one for
 * measurement functions, one for units and one for words in a reading. It then hands all three to
 * the protocol library's ReadingInfo class. The position of an entry is the code it stands for, so
 * a code is resolved by indexing the array with it. MainActivity.onCreate calls setReadingInfo
 * before doing anything else, so the tables are handed over again each time the activity is
 * created.
 */
package com.sylavo.app.appaconnect;

import com.sylavo.lib.protocol.ReadingInfo;

/**
 * Has only static members, and Java fills the tables from their initializers when the class is
 * first used, so no instance is ever needed.
 */
public class ProtocolString {

    /**
     * Indexed by function code: a row's position is the code named in its trailing comment, so
     * APPACMD_ACV at index 1 gives R.string.acv. Index 0 holds 0, which names no string resource.
     * Several codes share one string; for example, the Celsius and Fahrenheit codes at 13 and 14
     * both give R.string.temperature. Rows must stay in code order, because inserting or deleting
     * one shifts every later code onto the wrong label. The last rows carry no constant name, so
     * only their position tells which code they serve.
     */
    public final static int[] APPACMD_FUNCTION_RESOURCE = {
            0, //APPACMD_NULL
            R.string.acv, //APPACMD_ACV
            R.string.dcv, //APPACMD_DCV
            R.string.ac_mini_vol, //APPACMD_AC_MINI_VOL
            R.string.dc_mini_vol, //APPACMD_DC_MINI_VOL
            R.string.resistor, //APPACMD_OHM
            R.string.continuity, //APPACMD_CONTINUITY
            R.string.diode, //APPACMD_DIODE
            R.string.capacitor, //APPACMD_CAPACITOR
            R.string.aca, //APPACMD_ACA
            R.string.dca, //APPACMD_DCA
            R.string.ac_mini_amp, //APPACMD_AC_MINI_AMP
            R.string.dc_mini_amp, //APPACMD_DC_MINI_AMP
            R.string.temperature, //APPACMD_C
            R.string.temperature, //APPACMD_F
            R.string.frequency, //APPACMD_FREQUENCY
            R.string.duty, //APPACMD_DUTY
            R.string.frequency_vol, //APPACMD_FREQUENCY_VOL
            R.string.frequency_mini_vol, //APPACMD_FREQUENCY_MINI_VOL
            R.string.frequency_amp, //APPACMD_FREQUENCY_AMP
            R.string.frequency_mini_amp, //APPACMD_FREQUENCY_MINI_AMP
            R.string.ac_dc_vol, //APPACMD_AC_DC_VOL
            R.string.ac_dc_mini_vol, //APPACMD_AC_DC_MINI_VOL
            R.string.ac_dc_amp, //APPACMD_AC_DC_AMP
            R.string.ac_dc_mini_amp, //APPACMD_AC_DC_MINI_AMP
            R.string.acv_hfr, //APPACMD_ACVR
            R.string.ac_mini_vol_hfr, //APPACMD_AC_MINI_VOL_HFR
            R.string.aca_hfr, //APPACMD_ACAR
            R.string.ac_mini_amp_hfr, //APPACMD_AC_MINI_AMP_HFR
            R.string.ac_micro_amp, //APPACMD_AC_MICROAMP
            R.string.dc_micro_amp, //APPACMD_DC_MICROAMP
            R.string.analog_output_dca, //APPACMD_ANALOG_OUTPUT_DCA
            R.string.output_dca_slow_linear_mode, //APPACMD_OUTPUT_DCA_SLOW_LINEAR_MODE
            R.string.output_dca_fast_linear_mode, //APPACMD_OUTPUT_DCA_FAST_LINEAR_MODE
            R.string.output_dca_slow_step_mode, //APPACMD_OUTPUT_DCA_SLOW_STEP_MODE
            R.string.output_dca_fast_step_mode, //APPACMD_OUTPUT_DCA_FAST_STEP_MODE
            R.string.loop_power, //APPACMD_LOOP_POWER
            R.string.loop_power_with_250ohm, //APPACMD_LOOP_POWER_WITH_250OHM
            R.string.voltseek, //APPACMD_VOLTSEEK
            R.string.peak_hold_acv, //APPACMD_PEAK_HOLD_ACV
            R.string.peak_hold_ac_mini_vol, //APPACMD_PEAK_HOLD_AC_MINI_VOL
            R.string.peak_hold_aca, //APPACMD_PEAK_HOLD_ACA
            R.string.peak_hold_ac_mini_amp, //APPACMD_PEAK_HOLD_AC_MINI_AMP
            R.string.acv_loz, //APPACMD_ACV_LOZ
            R.string.dcv_loz, //APPACMD_DCV_LOZ
            R.string.ac_dc_loz, //APPACMD_AC_DC_LOZ
            R.string.acv_loz_hfr, //APPACMD_ACV_LOZ_HFR
            R.string.frequency_loz, //APPACMD_FREQUENCY_LOZ
            R.string.acv_loz_peak_hold, //APPACMD_ACV_LOZ_PEAK_HOLD
            R.string.battery, //APPACMD_BATTERY
            R.string.ac_watt, //APPACMD_AC_WATT
            R.string.dc_watt, //APPACMD_DC_WATT
            R.string.power_factor, //APPACMD_POWER_FACTOR
            R.string.flexible_current, //APPACMD_AC_FLEXIBLE_CURRENT
            R.string.flexible_current_hfr, //APPACMD_AC_FLEXIBLE_CURRENT_HFR
            R.string.peak_hold_flexible_current, //APPACMD_PEAK_HOLD_AC_FLEXIBLE_CURRENT
            R.string.frequency_flexible_current, //APPACMD_FREQUENCY_AC_FLEXIBLE_CURRENT
            R.string.harmonics_acv, //APPACMD_HARMONICS_ACV
            R.string.inrush_currnet, //APPACMD_INRUSH
            R.string.harmonics_aca, //APPACMD_HARMONICS_ACA
            R.string.inrush_current_flexible_current, //APPACMD_INRUSH_FLEXIBLE_CURRENT
            R.string.harmonics_flexible_current, //APPACMD_HARMONICS_AC_FLEXIBLE_CURRENT
            R.string.peak_hold_ac_micro_amp, //APPACMD_PEAK_HOLD_AC_MICROAMP
            R.string.ac_micro_amp_hfr, //APPACMD_AC_MICROAMP_HFR
            R.string.frequency_acv_hfr, //APPACMD_FREQUENCY_ACVR
            R.string.frequency_ac_mini_vol_hfr, //APPACMD_FREQUENCY_AC_MINI_VOL_HFR
            R.string.frequency_aca_hfr, //APPACMD_FREQUENCY_ACAR
            R.string.frequency_ac_mini_amp_hfr, //APPACMD_FREQUENCY_AC_MINI_AMP_HFR
            R.string.frequency_ac_micro_amp_hfr, //APPACMD_FREQUENCY_AC_MICROAMP_HFR
            R.string.dcv_pv, //APPACMD_DCV_PV
            R.string.acv_pv, //APPACMD_ACV_PV
            R.string.acv_pv_hfr, //APPACMD_ACV_PV_HFR
            R.string.ac_dc_vol_pv, //APPACMD_AC_DC_VOL_PV
            R.string.insulation_test, //APPACMD_INSULATION_TEST
            R.string.earth_bond_resistance, //APPACMD_EARTH_BOND_RESISTANCE
            R.string.four_wire_resistance, //APPACMD_FOUR_WIRE_RESISTANCE
            R.string.length_calculator, //APPACMD_LENGTH_CALCULATOR
            R.string.frequency_ac_micro_amp, //APPACMD_FREQUENCY_AC_MICROAMP
            R.string.aca_30a,
            R.string.dca_30a,
            R.string.aca_30a_hfr,
            R.string.frequency_ac_30a,
            R.string.frequency_ac_30a_hfr,
            R.string.pulse_width,
            R.string.two_wire_resistance,
            R.string.auto_voltage_loz
    };

    /**
     * Same layout as the function table: index 0 is 0 and each later index is a unit code, so
     * index 1 gives R.string.vol and index 3 gives R.string.amp. Java throws
     * ArrayIndexOutOfBoundsException for an index past the last row, so any unit code used here
     * must be below the array's length. Adding a unit means appending a row at the position of its
     * code.
     */
    public final static int[] APPACMD_UNIT_RESOURCE = {
            0,
            R.string.vol, //APPA_UNIT_V
            R.string.mini_vol, //APPA_UNIT_MINIV
            R.string.amp, //APPA_UNIT_A
            R.string.mini_amp, //APPA_UNIT_MINIA
            R.string.db, //APPA_UNIT_DB
            R.string.dbm, //APPA_UNIT_DBM
            R.string.mini_fara, //APPA_UNIT_MINI_FARA
            R.string.micro_fara, //APPA_UNIT_MICRO_FARA
            R.string.nano_fara, //APPA_UNIT_NANOF
            R.string.giga_ohm, //APPA_UNIT_G_OHM
            R.string.mega_ohm, //APPA_UNIT_M_OHM
            R.string.kilo_ohm, //APPA_UNIT_K_OHM
            R.string.ohm, //APPA_UNIT_OHM
            R.string.percentage, //APPA_UNIT_PERCENTAGE
            R.string.mega_hz, //APPA_UNIT_M_HZ
            R.string.kilo_hz, //APPA_UNIT_K_HZ
            R.string.hz, //APPA_UNIT_HZ
            R.string.celsius, //APPA_UNIT_C
            R.string.fahrenheit, //APPA_UNIT_F
            R.string.second, //APPA_UNIT_SECOND
            R.string.mini_second, //APPA_UNIT_MINI_SECOND
            R.string.micro_second, //APPA_UNIT_MICRO_SECOND
            R.string.nano_second, //APPA_UNIT_NANO_SECOND
            R.string.micro_amp, //APPA_UNIT_MICRO_AMP
            R.string.minute, //APPA_UNIT_MIN
            R.string.kilo_watt, //APPA_UNIT_KILO_WATT
            R.string.pf, //APPA_UNIT_PF
            R.string.nano_amp, //APPA_UNIT_NANOA
            R.string.mini_ohm, //APPA_UNIT_MINI_OHM
            R.string.foot, //APPA_UNIT_FT
            R.string.meter, //APPA_UNIT_M
            R.string.kilo_meter, //APPA_UNIT_KM
            R.string.vac, //APPA_UNIT_VAC
            R.string.vdc //APPA_UNIT_VDC
    };
    /**
     * Unlike the other two tables, this one holds 0 at index 1, while index 0 holds
     * R.string.please_use_correct_test_lead, so code 0 here maps to a real string. Some words
     * repeat function labels; for example, R.string.continuity at index 40 gives the same text as
     * function code 6. The same ordering rule applies: each row must stay at the position of its
     * code.
     */
    public final static int[] APPACMD_READING_WORD_RESOURCE = {
            R.string.please_use_correct_test_lead, //APPA_READING_PLEASE_USE_CORRECT_TEST_LEAD
            0,
            R.string.full, //APPA_READING_FULL
            R.string.beep, //APPA_READING_BEEP
            R.string.apo, //APPA_READING_APO
            R.string.backlight, //APPA_READING_BACKLIGHT
            R.string.hazardous, //APPA_READING_HAZ
            R.string.on, //APPA_READING_ON
            R.string.off, //APPA_READING_OFF
            R.string.reset, //APPA_READING_RESET
            R.string.start, //APPA_READING_START
            R.string.view, //APPA_READING_VIEW
            R.string.pause, //APPA_READING_PAUSE
            R.string.fuse_is_broken, //APPA_READING_FUSE
            R.string.please_fit_test_lead_at_the_correct_terminal, //APPA_READING_PLEASE_FIT_TEST_LEAD_AT_THE_CORRECT_TERMINAL
            R.string.default_word, //APPA_READING_DEFAULT
            R.string.clear, //APPA_READING_CLEAR
            R.string.error, //APPA_READING_ERROR
            R.string.error_one, //APPA_READING_ERROR_ONE
            R.string.error_two, //APPA_READING_ERROR_TWO
            R.string.error_three, //APPA_READING_ERROR_THREE
            R.string.dashes, //APPA_READING_DASHES
            R.string.dashes_one, //APPA_READING_DASHES_ONE
            R.string.test, //APPA_READING_TEST
            R.string.dashes_two, //APPA_READING_DASHES_TWO
            R.string.please_replace_the_batteries, //APPA_READING_PLEASE_REPLACE_THE_BATTERIES
            R.string.dislt, //APPA_READING_DISLT
            R.string.noise, //APPA_READING_NOISE
            R.string.filter, //APPA_READING_FILTER
            R.string.pass, //APPA_READING_PASS
            R.string.null_word, //APPA_READING_NULL
            R.string.zero_twenty_mini_amp, //APPA_READING_0_20_MINIA
            R.string.four_twenty_mini_amp, //APPA_READING_4_20_MINIA
            R.string.rate, //APPA_READING_RATE
            R.string.save, //APPA_READING_SAVE
            R.string.load, //APPA_READING_LOAD
            R.string.yes, //APPA_READING_YES
            R.string.send, //APPA_READING_SEND
            R.string.auto_hold, //APPA_READING_AUTO_HOLD
            R.string.auto, //APPA_READING_AUTO
            R.string.continuity, //APPA_READING_CONTINUITY
            R.string.calibrating, //APPA_READING_CALIBRATING
            R.string.version, //APPA_READING_VERSION
            R.string.overload, //APPA_READING_OVERLOAD
            R.string.full_battery, //APPA_READING_FULL_BATTERY
            R.string.half_battery, //APPA_READING_HALF_BATTERY
            R.string.low_battery, //APPA_READING_LOW_BATTERY
            R.string.high, //APPA_READING_HIGH
            R.string.digit, //APPA_READING_DIGIT
            R.string.ready, //APPA_READING_READY
            R.string.please_discharge_the_capacitor, //APPA_READING_PLEASE_DISCHARGE_THE_CAPACITOR
            R.string.out_fara, //APPA_READING_OUT_FARA
            R.string.overload_a, //APPA_READING_OVERLOAD_A
            R.string.overload_v, //APPA_READING_OVERLOAD_V
            R.string.overload_va, //APPA_READING_OVERLOAD_VA
            R.string.bad //APPA_READING_BAD
    };

    /**
     * Assigns the three array references to ReadingInfo's static fields. Java copies only the
     * references, not the arrays, so ReadingInfo and this class share the same arrays, and a write
     * to an element through either field is seen through the other. These fields are final, so
     * only the ReadingInfo side can later be pointed at a different array. A repeated call stores
     * the same references again, leaving everything as it was.
     */
    static void setReadingInfo() {
        ReadingInfo.APPACMD_FUNCTION_RESOURCE = ProtocolString.APPACMD_FUNCTION_RESOURCE;
        ReadingInfo.APPACMD_READING_WORD_RESOURCE = ProtocolString.APPACMD_READING_WORD_RESOURCE;
        ReadingInfo.APPACMD_UNIT_RESOURCE = ProtocolString.APPACMD_UNIT_RESOURCE;
    }
}
