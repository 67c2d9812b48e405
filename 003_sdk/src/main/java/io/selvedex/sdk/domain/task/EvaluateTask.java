package io.selvedex.sdk.domain.task;

import io.selvedex.sdk.domain.DomainService;
import io.selvedex.sdk.domain.model.EvaluationInput;

/** Carries an engine reference to evaluate an input on {@link #execute(EvaluationInput)}. */
public final class EvaluateTask {
    private DomainService engine;

    public EvaluateTask(DomainService engine) {
        this.engine = engine;
    }

    /**
     * This returns the engine's boxed Boolean unchanged. Unboxing a null result throws
     * NullPointerException.
     */
    public final Boolean execute(EvaluationInput input) {
        return engine.evaluate(input);
    }
}
