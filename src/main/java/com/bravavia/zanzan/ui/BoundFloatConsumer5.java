package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

/**
 * Binds an index so progress callbacks reach ExperienceView.onAnimationProgress without a lambda.
 */
public final class BoundFloatConsumer5 implements Consumer<Float> {
  public final ExperienceView scene;
  public final int index;

  public BoundFloatConsumer5(ExperienceView scene, int index) {
    this.scene = scene;
    this.index = index;
  }

  @Override
  public void accept(Float size) {
    scene.onAnimationProgress(index, size);
  }
}
