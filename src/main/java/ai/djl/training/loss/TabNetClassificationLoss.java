package ai.djl.training.loss;

import ai.djl.ndarray.NDArray;
import ai.djl.ndarray.NDList;

/**
 * TabNetClassificationLoss is structurally identical to {@link SoftmaxCrossEntropyLoss} with an
 * additional L1 penalty on the attention weights for feature importance: the mean of their absolute
 * values, so the loss stays a scalar. The output of the TabNet
 * model is a {@link NDList} that has the prediction in the first element and the attention weight
 * in the 2nd element.
 */
public final class TabNetClassificationLoss extends Loss {
    /** Creates a TabNet classification loss with the default name. */
    public TabNetClassificationLoss() {
        this("TabNetClassificationLoss");
    }

    /**
     * Creates a TabNet classification loss with the given name.
     *
     * @param name the name of the loss
     */
    public TabNetClassificationLoss(String name) {
        super(name);
    }

    /** {@inheritDoc} */
    @Override
    public NDArray evaluate(NDList labels, NDList predictions) {
        return Loss.softmaxCrossEntropyLoss()
                .evaluate(labels, new NDList(predictions.get(0)))
                .add(predictions.get(1).abs().mean());
    }
}
