package com.solnovan.mygp_android.satmenu;

/**
 * Gives the angles used to lay out menuSize items within degreeSpan.
 */
public interface IDegreeProvider {

    /**
     * @param menuSize
     *            How many SatMenuItem
     * @param degreeSpan
     *            SatMenu 's degree span
     */
    public float[] getDegrees(int menuSize, float degreeSpan);
}
