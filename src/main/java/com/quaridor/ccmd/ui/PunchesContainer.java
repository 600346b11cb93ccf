/*
 * Builds a block of punch images from this element's data node: one row of six image elements, or
 * two rows of six when the count is above six, each image name carrying its 1-based punch number.
 * createView builds the rows and their views and collects the punch names. updateStateKey may
 * replace the shown and selected counts with values bound in DataStore. initialize then hides
 * punches past the count and marks the first ones as selected. initialize must run after
 * createView, since it reads the view and the names that createView fills.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import app.action.ViewUtils;
import app.action2.Data;
import app.action2.DataStore;
import app.fonts.HorizontalContainer;

import java.util.ArrayList;
import java.util.List;

public class PunchesContainer extends BaseElement {

    /**
     * Kept so that createView builds the punches from the constructor's node rather than from the
     * data passed to createView.
     */
    Data dataNode;

    /**
     * Number of punches to show. The initial 1 is overwritten by buildPunches (default 12) and may
     * be replaced again by updateStateKey.
     */
    private int punchCount = 1;
    /**
     * How many punches, counted from the first, are shown as selected.
     */
    private int selectedCount = 0;
    /**
     * Optional DataStore path for the selected count. It stays null when the node lacks the key,
     * and updateStateKey treats null as empty.
     */
    private String selectedCountBinding;

    protected String imageBaseName;
    protected String selectedImageBaseName;
    protected String imageSource;

    /**
     * Element names of the built punches in display order, top row first. The list index is the
     * 0-based position that initialize compares with the counts.
     */
    private ArrayList<String> punchNames = new ArrayList<>();

    List<BaseElement> children;

    public PunchesContainer(Data node, BaseElement parent) {
        super(node, parent);
        dataNode = node;

        if (node.has("selectedCountBinding")) {
            selectedCountBinding = node.getString("selectedCountBinding");
        }
    }

    private void buildPunches(Data data) {
        // The counts read here only pick the row layout. initialize applies the counts as they
        // stand at that point.
        this.punchCount = data.getInt("replicatingChildCount", 12);
        this.selectedCount = data.getInt("selectedChildCount", 0);
        this.children = new ArrayList<>();
        // Cleared so that a repeated createView does not append a second set of names.
        this.punchNames.clear();
        this.imageSource = data.getString("imageSource");
        // The unselected base image comes from the inherited value field, not from the data node.
        this.imageBaseName = this.value;
        this.selectedImageBaseName = data.getString("selectedValue");

        // up to six punches fit in a single row, otherwise two rows of six are built
        if (punchCount <= 6) {

            // Template for a row of six Image elements, each 15% wide with a 2% right margin and
            // blank image names that the loop fills in.
            Data punchContainer = new Data("{\"type\":\"ContainerHorizontal\",\"name\":\"PunchesHorizontalContainer11\",\"sizeV\":\"45%\",\"marginT\":\"25.5%\",\"children\":[{\"type\":\"Image\",\"name\":\"Punch11\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch12\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch13\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch14\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch15\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch16\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}]}");
            for (int punch = 0; punch < punchContainer.getChildren().size(); punch++) {
                Data punchImageData = punchContainer.getChildren().get(punch);
                // Punches in this row are numbered 1 to 6, so a base name of punch.png gives
                // punch_1.png for the first punch.
                punchImageData.setString("value", buildImageName(punch + 1, imageBaseName));
                punchImageData.setString("selectedValue", buildImageName(punch + 1, selectedImageBaseName));
                punchImageData.setString("imageSource", this.imageSource);
                punchNames.add(punchImageData.getString("name"));
            }

            // The cast assumes createComponent returns a HorizontalContainer for a
            // ContainerHorizontal node. The container's parent is this element.
            HorizontalContainer tempContainer = (HorizontalContainer) BaseElement.createComponent(punchContainer, this);
            children.add(tempContainer);

        }
        else {
            //top punch container
            Data punchContainer1 = new Data("{\"type\":\"ContainerHorizontal\",\"name\":\"PunchesHorizontalContainer21\",\"sizeV\":\"45%\",\"marginT\":\"2.5%\",\"marginB\":\"2.5%\",\"children\":[{\"type\":\"Image\",\"name\":\"Punch21\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch22\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch23\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch24\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch25\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch26\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}]}");
            for (int punch = 0; punch < punchContainer1.getChildren().size(); punch++) {
                Data punchImageData = punchContainer1.getChildren().get(punch);
                punchImageData.setString("value", buildImageName(punch + 1, imageBaseName));
                punchImageData.setString("selectedValue", buildImageName(punch + 1, selectedImageBaseName));
                punchImageData.setString("imageSource", this.imageSource);
                punchNames.add(punchImageData.getString("name"));
            }

            //bottom punch container
            Data punchContainer2 = new Data("{\"type\":\"ContainerHorizontal\",\"name\":\"PunchesHorizontalContainer22\",\"sizeV\":\"45%\",\"marginT\":\"2.5%\",\"marginB\":\"2.5%\",\"children\":[{\"type\":\"Image\",\"name\":\"Punch31\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch32\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch33\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch34\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch35\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch36\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}]}");
            for (int punch = 0; punch < punchContainer2.getChildren().size(); punch++) {
                Data punchImageData = punchContainer2.getChildren().get(punch);
                // The bottom row continues the numbering at 7, so with the top row the twelve
                // punches get images 1 to 12.
                punchImageData.setString("value", buildImageName(punch + 7, imageBaseName));
                punchImageData.setString("selectedValue", buildImageName(punch + 7, selectedImageBaseName));
                punchImageData.setString("imageSource", this.imageSource);
                punchNames.add(punchImageData.getString("name"));

            }

            // Both rows are created only after all names are added, and they are added top first
            // so the vertical layout matches the order of punchNames.
            HorizontalContainer tempContainer1 = (HorizontalContainer) BaseElement.createComponent(punchContainer1, this);
            HorizontalContainer tempContainer2 = (HorizontalContainer) BaseElement.createComponent(punchContainer2, this);
            children.add(tempContainer1);
            children.add(tempContainer2);

        }
    }

    /**
     * Inserts _N before a known image extension, or appends it when there is none. For example, 3
     * with punch.png gives punch_3.png, and 8 with punch gives punch_8. The name must be non-null.
     */
    private String buildImageName(int punchNumber, String imageName) {
        String extension = "";
        if (imageName.endsWith(".png")) {
            extension = ".png";
        }
        else if (imageName.endsWith(".jpg")) {
            extension = ".jpg";
        }
        else if (imageName.endsWith(".jpeg")) {
            extension = ".jpeg";
        }
        else if (imageName.endsWith(".gif")) {
            extension = ".gif";
        }

        if (TextUtils.isEmpty(extension)) {
            return imageName + "_" + punchNumber;
        }
        else {
            // String.replace changes every occurrence of the extension text in the name, not only
            // the trailing one.
            return imageName.replace(extension, "_" + punchNumber + extension);
        }
    }

    @Override
    public View createView(CcmdActivity activity, Data data) {
        // Rebuilding here resets children and punchNames each time a view is made.
        buildPunches(dataNode);
        setActivity(activity);

        PercentLinearLayout punchesContainer = new PercentLinearLayout(activity, null);
        // componentView wraps the layout, and initialize later reads the layout back from it.
        componentView = new GestureTargetView(punchesContainer, this);
        // Vertical, so the two-row layout stacks the top row above the bottom row.
        punchesContainer.setOrientation(LinearLayout.VERTICAL);

        for (BaseElement component : children) {
            punchesContainer.addView(component.createView(activity, data));
        }

        // Sent only after all child views have been added.
        sendEvent(data);

        return componentView.getView();
    }

    @Override
    public void updateStateKey() {
        super.updateStateKey();

        if (!TextUtils.isEmpty(getBinding())) {
            String key = getActionKey();
            // The DataStore key is derived from this element's action key together with its
            // binding.
            key = ViewUtils.restoreIndexedPath(key, this.getBinding());
            String countValue = DataStore.getInstance().getValue(key);
            if (!TextUtils.isEmpty(countValue)) {
                // The value is parsed as a double and truncated, so 7.0 and 7.9 both give 7. A
                // non-numeric string throws NumberFormatException.
                punchCount = (int) Double.parseDouble(countValue);
            }
        }

        if (!TextUtils.isEmpty(selectedCountBinding)) {
            String key = getActionKey();
            key = ViewUtils.restoreIndexedPath(key, selectedCountBinding);
            String selCountValue = DataStore.getInstance().getValue(key);
            if (!TextUtils.isEmpty(selCountValue)) {
                selectedCount = (int) Double.parseDouble(selCountValue);
            }
        }

    }

    @Override
    public void initialize() {
        
        // Throws if createView has not yet set componentView.
        PercentLinearLayout thisView = (PercentLinearLayout) componentView.getView();
        for (int pi = 0; pi < punchNames.size(); pi++) {

            // Finds each punch by its element name. Any punch not found is left unchanged.
            ImageElementView punch = (ImageElementView) thisView.findViewWithTag(punchNames.get(pi));
            if (punch != null) {
                // With punchCount 8 and twelve punches built, positions 0 to 7 are visible and 8
                // to 11 are hidden. INVISIBLE keeps their space, so the rows keep their layout.
                // Only the punches that were built can be shown, so a count above 6 shows six when
                // one row was built.
                if (pi > punchCount - 1) {
                    punch.setVisibility(View.INVISIBLE);
                }
                else {
                    punch.setVisibility(View.VISIBLE);
                }

                // With selectedCount 3, positions 0 to 2 are selected and the rest are cleared. A
                // selectedCount of 0 or less clears them all.
                if ((pi+1) <=  selectedCount) {
                    punch.dispatchSetSelected(true);
                }
                else {
                    punch.dispatchSetSelected(false);
                }
            }
        }
    }

}
