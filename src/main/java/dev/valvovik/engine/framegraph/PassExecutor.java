package dev.valvovik.engine.framegraph;

/// Callback invoked per pass during frame execution.
@FunctionalInterface
public interface PassExecutor {

    /// Records the pass's commands.
    ///
    /// @param context the pass execution context
    void execute(PassContext context);
}
