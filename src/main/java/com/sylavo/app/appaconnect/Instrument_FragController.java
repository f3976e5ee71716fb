package com.sylavo.app.appaconnect;

/**
 * A controller of the instruments screen that takes activity results: MainActivity forwards
 * onActivityResult only to controllers of this type and hands them out through
 * getDMM_FragController.
 */
public abstract class Instrument_FragController extends FragmentController {
}
