/*
 * Callbacks for exercise control: stop, pause, resume, switching by index, moving by a number of
 * seconds, and stepping forward or back.
 */
package com.meldavel.androidtracker.listeners;

public interface OnExerciseEventListener {
    void onStop();

    void onResume();

    void onPause();

    void onExerciseSwitch(int exerciseIndex);

    void onExerciseMove(int seconds);

    void onMoveForward();

    void onMoveBack();
}
