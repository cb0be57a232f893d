package com.cyvavia.media.util.recyclebin;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An AtomicReference holding a Future.
 */
public class AtomicFuture extends AtomicReference<Future<?>> {

}
