/*
 * This holds one diagnosis item: its type, display name, health flag, two resource ids for the
 * default and selected look, and a selected flag. Only the selected flag can change after
 * construction. The public constructor chains to the private one and then sets the selection, so
 * every instance is built with an explicit selection state.
 */
package com.calvanor.calvanor.fragments.maintanence;

public class Diagnosis
{
    private DiagnosisType type;
    private String name;
    private boolean healthy;
    private int defaultResId;
    private int selectedResId;
    private boolean selected;

    private Diagnosis(DiagnosisType type, String name, boolean healthy, int defaultResId, int selectedResId)
    {
        this.type = type;
        this.name = name;
        this.healthy = healthy;
        this.defaultResId = defaultResId;
        this.selectedResId = selectedResId;
    }

    public Diagnosis(DiagnosisType type, String name, boolean healthy, int defaultResId, int selectedResId, boolean selected)
    {
        this(type, name, healthy, defaultResId, selectedResId);
        this.selected = selected;
    }

    /**
     * These are the four areas a diagnosis can cover.
     */
    public enum DiagnosisType
    {
        Registration, Transaction, Image, Firmware
    }

    public boolean isHealthy()
    {
        return healthy;
    }

    public int getDefaultResId()
    {
        return defaultResId;
    }

    public int getSelectedResId()
    {
        return selectedResId;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public String getName()
    {
        return name;
    }

    public DiagnosisType getType()
    {
        return type;
    }
}
