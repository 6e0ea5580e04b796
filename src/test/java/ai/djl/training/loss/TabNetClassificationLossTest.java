/*
 * Checks that TabNetClassificationLoss equals plain softmax cross entropy over the first
 * prediction plus the mean absolute value of the second.
 */
package ai.djl.training.loss;

import ai.djl.ndarray.NDList;
import ai.djl.ndarray.NDManager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The project's own TabNetClassificationLoss, evaluated with the PyTorch engine. */
class TabNetClassificationLossTest
{
    @Test
    void addsTheMeanAbsoluteAttentionWeightToTheCrossEntropy()
    {
        try (NDManager manager = NDManager.newBaseManager("PyTorch")) {
            NDList labels = new NDList(manager.create(new float[] {0, 2}));
            NDList logits = new NDList(manager.create(new float[][] {{2f, 0.5f, 0.1f}, {0.1f, 0.2f, 3f}}));
            float crossEntropy = Loss.softmaxCrossEntropyLoss().evaluate(labels, logits).getFloat();
            // The attention weights 0.1, -0.3, 0.2 and 0.2 have an absolute mean of 0.8 / 4 = 0.2,
            // the amount added in the assertion.
            NDList predictions = new NDList(logits.head(), manager.create(new float[][] {{0.1f, -0.3f}, {0.2f, 0.2f}}));
            assertEquals(crossEntropy + 0.2f, new TabNetClassificationLoss().evaluate(labels, predictions).getFloat(), 1e-6);
        }
    }
}
