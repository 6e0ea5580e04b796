package com.alvitra.examples;

import ai.djl.ndarray.NDArray;
import ai.djl.ndarray.NDList;
import ai.djl.ndarray.NDManager;
import ai.djl.training.loss.Loss;
import ai.djl.training.loss.TabNetClassificationLoss;

/**
 * Evaluates TabNetClassificationLoss with the PyTorch engine on two samples of three classes: the
 * softmax cross entropy of the predictions plus the attention penalty the model gives with them.
 */
public class TabNetClassificationLossExample
{
    public static void main(String[] args)
    {
        try (NDManager manager = NDManager.newBaseManager("PyTorch")) {
            NDList labels = new NDList(manager.create(new float[] {0, 2}));
            NDArray logits = manager.create(new float[][] {{2f, 0.5f, 0.1f}, {0.1f, 0.2f, 3f}});
            NDArray penalty = manager.create(0.05f);

            NDArray crossEntropy = Loss.softmaxCrossEntropyLoss().evaluate(labels, new NDList(logits));
            NDArray loss = new TabNetClassificationLoss().evaluate(labels, new NDList(logits, penalty));

            System.out.println("engine: " + manager.getEngine().getEngineName() + " " + manager.getEngine().getVersion());
            System.out.println("softmax cross entropy: " + crossEntropy.getFloat());
            System.out.println("attention penalty: " + penalty.getFloat());
            System.out.println("TabNetClassificationLoss: " + loss.getFloat());
        }
    }
}
