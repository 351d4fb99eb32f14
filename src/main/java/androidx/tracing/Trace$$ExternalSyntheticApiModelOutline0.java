/*
 * Static helpers that each make one platform call: they build a PerformancePoint,
 * AudioTrack.Builder, SurfaceControl.Transaction or named SurfaceSyncGroup, or set gesture
 * exclusion rects on a time bar, and two do nothing.
 */
package androidx.tracing;

import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
  /**
   * Arguments go unchanged to the width, height and frame-rate constructor.
   */
  public static /* synthetic */  MediaCodecInfo.VideoCapabilities.PerformancePoint m(int i, int i2, int i3) {
    return new MediaCodecInfo.VideoCapabilities.PerformancePoint(i, i2, i3);
  }

  public static /* synthetic */  AudioTrack.Builder m() {
    return new AudioTrack.Builder();
  }

  public static /* synthetic */  SurfaceControl.Transaction m_2() {
    return new SurfaceControl.Transaction();
  }

  /**
   * Passes the list straight to the View method, which marks those areas as excluded from system
   * gestures.
   */
  public static /* synthetic */  void m(DefaultTimeBar defaultTimeBar, List list) {
    defaultTimeBar.setSystemGestureExclusionRects(list);
  }

  public static /* synthetic */  void m$1() {
  }

  public static /* synthetic */  void m_3() {
  }

  public static /* synthetic */  SurfaceSyncGroup m(String str) {
    return new SurfaceSyncGroup(str);
  }
}
