/*
 * Holds one experiment as read from JSON by Gson, and tracks which of its variants is chosen for
 * display, with the variant named "none" as the default choice.
 */
package garteto.experiment.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Experiment2 {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("variants")
    private List<String> variants;

    @SerializedName("exclusive")
    private int exclusive;

    @SerializedName("status")
    private String status;

    /**
     * Null until first read or selection; afterwards holds a position in variants, not a variant
     * name.
     */
    private Integer selectedIndex;

    public String getId() {
        return id;
    }

    public String getDisplayName(){
        // Example: name "Checkout", status "running" and exclusive 1 give "Checkout (running)
        // (exclusive)".
        String displayName =  name + " (" + status + ")";
        if (exclusive == 1) {
            displayName += " (exclusive)";
        }
        return displayName;
    }

    public List<String> getVariants() {
        return variants;
    }

    public int getSelectedIndex() {
        // Resolved lazily on first read, and -1 when "none" is not among the variants.
        if (selectedIndex == null) {
            selectedIndex = variants.indexOf("none");
        }
        return selectedIndex;
    }

    public void selectVariant(String networkSelection) {
        selectedIndex = variants.contains(networkSelection) ? variants.indexOf(networkSelection) : variants.indexOf("none");
    }
}
