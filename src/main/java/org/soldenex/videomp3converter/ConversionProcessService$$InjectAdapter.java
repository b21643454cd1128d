/*
 * Dagger binding that creates a ConversionProcessService and fills its ffmpeg field. attach looks
 * up the FFmpeg binding by its class-name key, and getDependencies reports it as a
 * members-injection dependency. get builds the service with its no-argument constructor and then
 * calls injectMembers. attach must run before injectMembers, because the ffmpeg binding stays null
 * until it does.
 */
package org.soldenex.videomp3converter;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code ConversionProcessService}'s constructor and its
 * members.
 *
 */
public final class ConversionProcessService$$InjectAdapter extends Binding<ConversionProcessService>
    implements Provider<ConversionProcessService>, MembersInjector<ConversionProcessService> {
  private Binding<FFmpeg> ffmpeg;

  public ConversionProcessService$$InjectAdapter() {
    // Passes the provider key, the members-injection key, a non-singleton flag and the bound
    // class.
    super("org.soldenex.videomp3converter.ConversionProcessService", "members/org.soldenex.videomp3converter.ConversionProcessService", false, ConversionProcessService.class);
  }

  @Override
  public void attach(Linker linker) {
    ffmpeg = (Binding<FFmpeg>) linker.requestBinding("com.github.hiteshsondhi88.libffmpeg.FFmpeg", ConversionProcessService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(ffmpeg);
  }

  @Override
  public ConversionProcessService get() {
    ConversionProcessService result = new ConversionProcessService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConversionProcessService object) {
    // Writes directly to the package-visible field, which is why the service leaves ffmpeg
    // non-private.
    object.ffmpeg = ffmpeg.get();
  }

}
