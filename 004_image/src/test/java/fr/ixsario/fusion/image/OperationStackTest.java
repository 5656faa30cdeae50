package fr.ixsario.fusion.image;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import fr.ixsario.fusion.StartedProgram;
import fr.ixsario.fusion.data.OperationData;

/**
 * An operation applied to every image of the sample stack (the image toolbar's "all images" run
 * of the chosen operation).
 */
public class OperationStackTest {

    @Test
    public void integral2DOnEveryImage() throws Exception {
        ImageReducer program = OperationSample.open();
        Map<OperationData, Boolean> before = new IdentityHashMap<OperationData, Boolean>();
        for (OperationData data : OperationSample.treeData(program)) {
            before.put(data, Boolean.TRUE);
        }
        program.applyTextAllAction.setOperationToUse("integral2D");
        program.applyTextAllAction.actionPerformed(new ActionEvent(StartedProgram.getFrame(), 0, "all"));
        List<OperationData> added = new ArrayList<OperationData>();
        long end = System.currentTimeMillis() + 30000;
        while ((added.size() < OperationSample.IMAGES) && (System.currentTimeMillis() < end)) {
            Thread.sleep(100);
            added.clear();
            for (OperationData data : OperationSample.treeData(program)) {
                if (!before.containsKey(data)) {
                    added.add(data);
                }
            }
        }
        for (OperationData data : added) {
            System.out.println("ALL " + data.getName() + " " + data.getImagePosition() + " " + data.getResult()
                    + (data.getResult() instanceof Object[] ? java.util.Arrays.deepToString((Object[]) data.getResult()) : ""));
        }
        for (int i = 0; i < 3; i++) {
            double sum = 0;
            for (double v : OperationSample.flat(i)) {
                sum += v;
            }
            System.out.println("SUM " + sum);
        }
        assertEquals(OperationSample.IMAGES, added.size());
    }
}
