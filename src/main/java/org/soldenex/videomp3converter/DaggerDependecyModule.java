/*
 * Dagger module that supplies FFmpeg by passing the context it was built with to
 * FFmpeg.getInstance each time an FFmpeg is injected.
 */
package org.soldenex.videomp3converter;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import dagger.Module;
import dagger.Provides;

/**
 * Gives ConversionProcessService its FFmpeg, built with the service's context.
 */
@Module(injects = ConversionProcessService.class)
public class DaggerDependecyModule {

    private final Context context;

    public DaggerDependecyModule(Context context) {
        this.context = context;
    }

    @Provides
    FFmpeg provideFFmpeg() {
        // FFmpeg.getInstance returns one shared object; ConversionTest has to clear its static
        // instance to swap the context, so only the first context to reach it counts.
        return FFmpeg.getInstance(context);
    }
}
