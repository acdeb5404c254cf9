package com.tcs.vehicletrackingsystem.listeners;

/**
 * Row callbacks. clickPosition is the index of the tapped row.
 */
public interface ActivityListener {
    /*
    @param clickPosition : Position of the row that is clicked
     */
    void boardListener(int clickPosition);

    /*
        @param clickPosition : Position of the row that is clicked
     */
    void noShowListener(int clickPosition);

    void checkAllBoarded();

    void checkAllAlighted();

    void clearEscort();

    void alightListener(int clickPosition);
}
