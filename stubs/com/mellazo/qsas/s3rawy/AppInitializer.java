/*
 * Stand-in for the app builder's start-up initializer (analytics and the like), which can't be
 * had here. It does nothing.
 */
package com.mellazo.qsas.s3rawy;

public class AppInitializer {

    static void initialize() {
    }
}
