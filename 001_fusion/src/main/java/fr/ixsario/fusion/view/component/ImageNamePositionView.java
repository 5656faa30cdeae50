package fr.ixsario.fusion.view.component;

import fr.ixsario.comete.swing.PositionView;

/**
 * A {@link PositionView} that also shows the name of the selected image, as the results name it:
 * <code>img{</code>, the position in each dimension of the stack (from 0), <code>}</code>. For
 * example, the 4th image of the 2nd line of a 2D stack is <code>img{1,3}</code>.
 */
public class ImageNamePositionView extends PositionView {

    private static final long serialVersionUID = 4536317924011425322L;

    public ImageNamePositionView() {
        super();
    }

    @Override
    protected void updateLabel() {
        super.updateLabel();
        if (!sliders.isEmpty()) {
            StringBuilder builder = new StringBuilder(positionLabel.getText()).append("   img{");
            for (int i = 0; i < sliders.size(); i++) {
                if (i > 0) {
                    builder.append(',');
                }
                builder.append(sliders.get(i).getValue());
            }
            positionLabel.setText(builder.append('}').toString());
        }
    }

}
