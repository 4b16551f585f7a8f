/*
 * Dagger factory for PictureInPictureController, which takes no dependencies. create returns one
 * shared factory, but each get still builds a new controller.
 */
package com.cymevio.android.presentation.state;

import dagger.internal.Factory;

public final class PictureInPictureController_Factory implements Factory<PictureInPictureController> {
  @Override
  public PictureInPictureController get() {
    return newInstance();
  }

  public static PictureInPictureController_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PictureInPictureController newInstance() {
    return new PictureInPictureController();
  }

  /**
   * Holder idiom: the stateless factory is built on the first create call and reused after that.
   */
  private static final class InstanceHolder {
    private static final PictureInPictureController_Factory INSTANCE = new PictureInPictureController_Factory();
  }
}
