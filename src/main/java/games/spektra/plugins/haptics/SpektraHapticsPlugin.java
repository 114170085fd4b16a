/*
 * Turns a JSON effect description sent by the web page into a vibration, or into a rejection with
 * a code and a reason. play hands the effect to playEffect, which checks the kind and that a
 * vibrator exists, then dispatches to one method per kind. Each kind method reads and validates
 * every field through the number, string, array and object helpers, then checks API level and
 * hardware support. Only after those checks does it build a VibrationEffect and pass it to
 * vibrate. The vibrator field, set once in load, is shared by play, stop, handleOnPause and the
 * capability report. Every failure is thrown as a Rejection and turned into call.reject in exactly
 * one place, except for android.feedback, which settles its call on the main thread.
 */
package games.spektra.plugins.haptics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.os.vibrator.VibratorEnvelopeEffectInfo;
import android.os.vibrator.VibratorFrequencyProfile;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays Android haptic effects and rejects the ones this phone or its vibrator cannot play.
 *
 * <p>A call arrives with an {@code effect} object whose {@code kind} names the effect to play. The
 * effect either plays or the call rejects with {@code invalid} or {@code unsupported} and a message
 * saying why. Newer effects are guarded by {@code Build.VERSION.SDK_INT}: {@code composition} needs
 * Android 11, {@code predefined} needs Android 10, and envelope effects need Android 16.
 *
 * <p>{@code android.feedback} is performed on the WebView on the main thread; every other kind
 * vibrates directly.
 */
@CapacitorPlugin(name = "SpektraHaptics")
public class SpektraHapticsPlugin extends Plugin {

  /** The plugin's own version. */
  private static final String PLUGIN_VERSION = "0.1.0";

  /** Not a name this plugin knows. */
  private static final int UNKNOWN = -1;

  /** Present in the vocabulary, more recent than this phone. */
  private static final int TOO_OLD = -2;

  /* The names this plugin speaks, as data, so a capability answer and a rejection can only ever name
   * a primitive that exists. */
  private static final String[] PRIMITIVES = {
    "click", "tick", "lowTick", "thud", "spin", "quickRise", "slowRise", "quickFall",
  };

  /**
   * Kept in the same order as the four effect ids passed to areEffectsSupported in
   * predefinedCapabilities, because the answers are matched to names by index.
   */
  private static final String[] PREDEFINED = {
    "click", "doubleClick", "heavyClick", "tick",
  };

  /**
   * The only spellings accepted for an effect's usage field; usageId turns each one into a
   * VibrationAttributes constant.
   */
  private static final String[] USAGES = {
    "unknown", "touch", "media", "hardwareFeedback", "physicalEmulation",
    "notification", "alarm", "ringtone", "communication", "accessibility",
  };

  /**
   * playEffect's switch treats anything not listed in its cases as android.waveformEnvelope, so a
   * kind added here also needs its own case there.
   */
  private static final String[] ANDROID_KINDS = {
    "android.oneShot", "android.waveform", "android.composition", "android.predefined",
    "android.feedback", "android.envelope", "android.waveformEnvelope",
  };

  /** The vibrator, resolved once a context exists and no earlier. */
  private Vibrator vibrator;

  /**
   * Runs before any plugin method is called, so the other methods only need to handle a null
   * vibrator, not an unset one.
   */
  @Override
  public void load() {
    // defaultVibrator returns whatever getSystemService gave, which can be null; each reader of
    // the field tests for null or runs only after playEffect's check.
    vibrator = defaultVibrator(getContext());
  }

  // --------------------------------------------------------------------
  // The bridge
  // --------------------------------------------------------------------

  @Override
  protected void handleOnPause() {
    // A vibration is not something the page left running: backgrounding the app stops it.
    if (vibrator != null) {
      // Cancelling also ends a looping waveform started with repeat 0, which would otherwise keep
      // going while the app is in the background.
      vibrator.cancel();
    }
  }

  /**
   * Never rejects: anything the phone cannot answer is reported as false, "unknown" or null inside
   * the android object.
   */
  @PluginMethod
  public void getCapabilities(PluginCall call) {
    JSObject out = new JSObject();
    out.put("platform", "android");
    out.put("android", capabilities());
    call.resolve(out);
  }

  /**
   * The only entry point that can reject, and the one place where a Rejection becomes call.reject.
   */
  @PluginMethod
  public void play(PluginCall call) {
    // This placeholder is replaced only once the kind string has been read, so the
    // platform-refusal message below always has a prefix.
    String kind = "effect";
    try {
      JSObject effect = call.getObject("effect");
      if (effect == null) {
        throw invalid("play needs an effect object: { effect: { kind, ... } }");
      }
      // Throws a Rejection worded against "effect" when kind is missing or is not a string.
      kind = string(effect, "kind", "effect");

      playEffect(call, kind, effect);
    } catch (Rejection rejection) {
      // The code is either invalid or unsupported, as chosen by the invalid and unsupported
      // factories.
      call.reject(rejection.getMessage(), rejection.code);
    } catch (IllegalArgumentException | IllegalStateException e) {
      // The platform itself refused the call. What it said is the message, not a paraphrase of it.
      call.reject(kind + ": the platform refused it: " + e.getMessage(), "invalid");
    }
  }

  /**
   * Resolves even when there is no vibrator, so stopping never fails.
   */
  @PluginMethod
  public void stop(PluginCall call) {
    if (vibrator != null) {
      vibrator.cancel();
    }
    call.resolve();
  }

  @PluginMethod
  public void getPluginVersion(PluginCall call) {
    JSObject out = new JSObject();
    out.put("version", PLUGIN_VERSION);
    call.resolve(out);
  }

  // --------------------------------------------------------------------
  // Capabilities
  // --------------------------------------------------------------------

  /** What this phone and its vibrator report; every newer call is guarded by its API level. */
  @SuppressLint("NewApi")
  private JSObject capabilities() {
    // A local copy, so every null test and call below uses the same reference.
    Vibrator hw = this.vibrator;
    JSObject out = new JSObject();

    out.put("sdkInt", Build.VERSION.SDK_INT);
    out.put("manufacturer", Build.MANUFACTURER);
    out.put("model", Build.MODEL);

    out.put("hasVibrator", hw != null && hw.hasVibrator());
    // The API 26 test is evaluated before hasAmplitudeControl, so that method is never called on
    // an older phone.
    out.put("hasAmplitudeControl", hw != null
        && Build.VERSION.SDK_INT >= 26 && hw.hasAmplitudeControl());

    JSObject primitives = new JSObject();
    JSObject durations = new JSObject();
    // Below API 30 every primitive is reported false and primitiveDurationsMs stays an empty
    // object.
    if (hw == null || Build.VERSION.SDK_INT < 30) {
      for (String name : PRIMITIVES) {
        primitives.put(name, false);
      }
    } else {
      primitiveCapabilities(hw, primitives, durations);
    }
    out.put("primitives", primitives);
    out.put("primitiveDurationsMs", durations);

    JSObject predefined = new JSObject();
    // Playing a predefined effect needs only API 29, but the support query used here is API 30, so
    // API 29 phones report "unknown" for all four.
    if (hw == null || Build.VERSION.SDK_INT < 30) {
      for (String name : PREDEFINED) {
        predefined.put(name, "unknown");
      }
    } else {
      predefinedCapabilities(hw, predefined);
    }
    out.put("predefined", predefined);

    if (hw == null || Build.VERSION.SDK_INT < 36) {
      out.put("envelopes", false);
      out.put("envelopeInfo", JSONObject.NULL);
      out.put("frequencyRangeHz", JSONObject.NULL);
    } else {
      envelopeCapabilities(hw, out);
    }

    // Resonant frequency and Q factor are read only from API 34; NaN or infinite values become
    // null through finiteOrNull.
    if (hw == null || Build.VERSION.SDK_INT < 34) {
      out.put("resonantFrequencyHz", JSONObject.NULL);
      out.put("qFactor", JSONObject.NULL);
    } else {
      out.put("resonantFrequencyHz", finiteOrNull(hw.getResonantFrequency()));
      out.put("qFactor", finiteOrNull(hw.getQFactor()));
    }

    out.put("touchFeedbackEnabled", touchFeedbackEnabled());
    return out;
  }

  @RequiresApi(30)
  private static void primitiveCapabilities(Vibrator hw, JSObject primitives, JSObject durations) {
    // Each primitive is queried with its own one-element call. On API 30, lowTick, thud and spin
    // come back as TOO_OLD, so they are reported false with no duration. Durations are added only
    // from API 31 and only for primitives with a real id.
    for (String name : PRIMITIVES) {
      int id = primitiveId(name);
      // The vibrator is asked about the one primitive at a time. `id` is non-negative only on an API
      // that names it, so every call below is on a version that has it.
      primitives.put(name, id >= 0 && hw.arePrimitivesSupported(id)[0]);
      if (id >= 0 && Build.VERSION.SDK_INT >= 31) {
        durations.put(name, hw.getPrimitiveDurations(id)[0]);
      }
    }
  }

  @RequiresApi(30)
  private static void predefinedCapabilities(Vibrator hw, JSObject predefined) {
    // The result array has one entry per argument, in argument order, which is why PREDEFINED must
    // keep the same order.
    int[] supported = hw.areEffectsSupported(
        VibrationEffect.EFFECT_CLICK,
        VibrationEffect.EFFECT_DOUBLE_CLICK,
        VibrationEffect.EFFECT_HEAVY_CLICK,
        VibrationEffect.EFFECT_TICK);
    for (int i = 0; i < PREDEFINED.length; i++) {
      String verdict;
      // Any value other than the YES and NO constants, including the platform's own unknown value,
      // is reported as "unknown".
      switch (supported[i]) {
        case Vibrator.VIBRATION_EFFECT_SUPPORT_YES:
          verdict = "yes";
          break;
        case Vibrator.VIBRATION_EFFECT_SUPPORT_NO:
          verdict = "no";
          break;
        default:
          verdict = "unknown";
          break;
      }
      predefined.put(PREDEFINED[i], verdict);
    }
  }

  @RequiresApi(36)
  private static void envelopeCapabilities(Vibrator hw, JSObject out) {
    // Envelope info is requested only when envelopes are supported; otherwise it is reported as
    // null.
    boolean envelopes = hw.areEnvelopeEffectsSupported();
    out.put("envelopes", envelopes);

    VibratorEnvelopeEffectInfo info = envelopes ? hw.getEnvelopeEffectInfo() : null;
    if (info == null) {
      out.put("envelopeInfo", JSONObject.NULL);
    } else {
      JSObject envelopeInfo = new JSObject();
      envelopeInfo.put("maxSize", info.getMaxSize());
      envelopeInfo.put("maxDurationMs", info.getMaxDurationMillis());
      envelopeInfo.put("minControlPointMs", info.getMinControlPointDurationMillis());
      envelopeInfo.put("maxControlPointMs", info.getMaxControlPointDurationMillis());
      out.put("envelopeInfo", envelopeInfo);
    }

    // The range is reported only when both ends are finite. For example, a profile whose minimum
    // is NaN yields frequencyRangeHz null even if its maximum is valid.
    VibratorFrequencyProfile frequencies = hw.getFrequencyProfile();
    Object minimum = frequencies == null ? JSONObject.NULL : finiteOrNull(frequencies.getMinFrequencyHz());
    Object maximum = frequencies == null ? JSONObject.NULL : finiteOrNull(frequencies.getMaxFrequencyHz());
    if (minimum == JSONObject.NULL || maximum == JSONObject.NULL) {
      out.put("frequencyRangeHz", JSONObject.NULL);
    } else {
      JSObject range = new JSObject();
      range.put("min", minimum);
      range.put("max", maximum);
      out.put("frequencyRangeHz", range);
    }
  }

  /** Whether the user has system Touch feedback on. Read, never written. */
  private Object touchFeedbackEnabled() {
    try {
      // A default of 1 means a missing setting counts as enabled; only a stored 0 reads as off.
      return Settings.System.getInt(getContext().getContentResolver(),
          Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0;
    } catch (RuntimeException e) {
      // A setting that cannot be read is reported as null.
      return JSONObject.NULL;
    }
  }

  // --------------------------------------------------------------------
  // Play
  // --------------------------------------------------------------------

  @SuppressLint("NewApi")
  private void playEffect(PluginCall call, String kind, JSONObject effect) throws Rejection {
    // Tested before the kind list, so an iOS kind is reported as unsupported rather than invalid.
    if (kind.startsWith("ios.")) {
      throw unsupported(kind + " is an iOS effect; this is Android");
    }
    if (!contains(ANDROID_KINDS, kind)) {
      throw invalid("unknown effect kind " + JSONObject.quote(kind)
          + "; Android plays " + TextUtils.join(", ", ANDROID_KINDS));
    }
    // Checked before any field is parsed, so on a phone without a vibrator even a malformed effect
    // rejects as unsupported.
    if (vibrator == null || !vibrator.hasVibrator()) {
      throw unsupported(kind + ": this device has no vibrator");
    }

    // A View feedback constant is performed by the WebView, which settles the call itself, so it is
    // the one kind that never reaches vibrate().
    if (kind.equals("android.feedback")) {
      // Returns without resolving; feedback settles the call later from the main thread.
      feedback(call, effect);
      return;
    }

    switch (kind) {
      case "android.oneShot":
        oneShot(effect);
        break;
      case "android.waveform":
        waveform(effect);
        break;
      case "android.composition":
        composition(effect);
        break;
      case "android.predefined":
        predefined(effect);
        break;
      case "android.envelope":
        envelope(effect);
        break;
      // Only android.waveformEnvelope can reach this branch, because the contains test above
      // already rejected every name not in ANDROID_KINDS.
      default: // android.waveformEnvelope, by elimination above
        waveformEnvelope(effect);
        break;
    }
    // Reached only after vibrate returned; an IllegalArgumentException or IllegalStateException
    // from the platform skips this and is caught in play.
    call.resolve();
  }

  // --- The kinds -------------------------------------------------------

  private void oneShot(JSONObject effect) throws Rejection {
    // Rounded to whole milliseconds before the check, so 0.5 becomes 1 and is accepted, while 0.4
    // becomes 0 and is rejected.
    long durationMs = positiveMs(number(effect, "durationMs", "android.oneShot"),
        "android.oneShot.durationMs");
    // Required and validated even below API 26, where vibrateLegacy ignores it.
    int amplitude = oneShotAmplitude(number(effect, "amplitude", "android.oneShot"),
        "android.oneShot.amplitude");
    String usage = usage(effect, "android.oneShot");

    if (Build.VERSION.SDK_INT >= 26) {
      vibrate(VibrationEffect.createOneShot(durationMs, amplitude), usage);
    } else {
      // Below API 26 both amplitude and usage are dropped, and only the duration reaches the
      // vibrator.
      vibrateLegacy(durationMs);
    }
  }

  private void waveform(JSONObject effect) throws Rejection {
    // All steps are validated before the API branch, so bad input rejects the same way on every
    // version.
    JSONArray steps = array(effect, "steps", "android.waveform");
    if (steps.length() == 0) {
      throw invalid("android.waveform.steps is empty; a waveform needs at least one step");
    }
    long[] timings = new long[steps.length()];
    int[] amplitudes = new int[steps.length()];
    long total = 0;
    for (int i = 0; i < steps.length(); i++) {
      String where = "android.waveform.steps[" + i + "]";
      JSONObject step = object(steps, i, where);
      // Zero-length steps stay in the pattern.
      timings[i] = nonNegativeMs(number(step, "durationMs", where), where + ".durationMs");
      // 0 is silence, not the device default: only one-shot -1 means that.
      amplitudes[i] = clampByte(number(step, "amplitude", where));
      // The running total exists only for the all-zero test below; the platform receives the
      // individual timings.
      total += timings[i];
    }
    // A pattern that lasts no time is refused.
    if (total == 0) {
      throw invalid("android.waveform lasts 0 ms; at least one step needs a durationMs of 1 or more");
    }
    // An absent or null loop means play once.
    boolean loop = optBoolean(effect, "loop", "android.waveform");
    String usage = usage(effect, "android.waveform");

    if (Build.VERSION.SDK_INT >= 26) {
      // A looping waveform repeats from its first step.
      vibrate(VibrationEffect.createWaveform(timings, amplitudes, loop ? 0 : -1), usage);
    } else {
      // On these versions a repeat index of 0 restarts at the legacy pattern's leading off
      // segment.
      vibrateLegacy(legacyPattern(timings, amplitudes), loop ? 0 : -1);
    }
  }

  /**
   * Every step is validated before the API check, so a malformed composition rejects as invalid
   * even on phones that could not play it anyway.
   */
  private void composition(JSONObject effect) throws Rejection {
    JSONArray steps = array(effect, "steps", "android.composition");
    if (steps.length() == 0) {
      throw invalid("android.composition.steps is empty; a composition needs at least one primitive");
    }
    String[] names = new String[steps.length()];
    float[] scales = new float[steps.length()];
    int[] delaysMs = new int[steps.length()];
    for (int i = 0; i < steps.length(); i++) {
      String where = "android.composition.steps[" + i + "]";
      JSONObject step = object(steps, i, where);
      names[i] = string(step, "primitive", where);
      if (!contains(PRIMITIVES, names[i])) {
        throw invalid(where + ".primitive " + JSONObject.quote(names[i])
            + " is not one of " + TextUtils.join(", ", PRIMITIVES));
      }
      scales[i] = clampUnit(number(step, "scale", where));
      // The delay is capped because addPrimitive takes an int while nonNegativeMs returns a long.
      delaysMs[i] = (int) Math.min(Integer.MAX_VALUE,
          nonNegativeMs(number(step, "delayMs", where), where + ".delayMs"));
    }
    String usage = usage(effect, "android.composition");

    if (Build.VERSION.SDK_INT < 30) {
      throw unsupported(needs("android.composition", 30));
    }
    // compose can still reject as unsupported for primitives that are too new or not supported by
    // this vibrator.
    vibrate(compose(names, scales, delaysMs, "android.composition"), usage);
  }

  @RequiresApi(30)
  private VibrationEffect compose(String[] names, float[] scales, int[] delaysMs, String kind)
      throws Rejection {
    // All primitives are resolved first and the vibrator is asked about them in one call.
    int[] ids = new int[names.length];
    // A LinkedHashSet keeps first-seen order and drops repeats, so a name used in several steps
    // appears once in the message.
    Set<String> tooNew = new LinkedHashSet<>();
    for (int i = 0; i < names.length; i++) {
      ids[i] = primitiveId(names[i]);
      // composition has already checked every name against PRIMITIVES, so each id here is either a
      // real id or TOO_OLD, never UNKNOWN.
      if (ids[i] == TOO_OLD) {
        tooNew.add(names[i]);
      }
    }
    if (!tooNew.isEmpty()) {
      // The phone is older than the primitive, which is a version fact, not a hardware one.
      throw unsupported(needs(kind + " primitive " + TextUtils.join(", ", tooNew), 31));
    }
    // Every id is non-negative at this point, and the answers come back indexed like names.
    boolean[] supported = vibrator.arePrimitivesSupported(ids);
    Set<String> missing = new LinkedHashSet<>();
    for (int i = 0; i < names.length; i++) {
      if (!supported[i]) {
        missing.add(names[i]);
      }
    }
    if (!missing.isEmpty()) {
      // Every unsupported primitive is named.
      throw unsupported(kind + ": this vibrator does not support primitive "
          + TextUtils.join(", ", missing));
    }

    // Steps are added in input order, each with its clamped scale and capped delay.
    VibrationEffect.Composition composition = VibrationEffect.startComposition();
    for (int i = 0; i < names.length; i++) {
      composition.addPrimitive(ids[i], scales[i], delaysMs[i]);
    }
    return composition.compose();
  }

  /**
   * The effect name is validated before the API 29 check, so an unknown name rejects as invalid on
   * every version.
   */
  private void predefined(JSONObject effect) throws Rejection {
    String name = string(effect, "effect", "android.predefined");
    if (!contains(PREDEFINED, name)) {
      throw invalid("android.predefined.effect " + JSONObject.quote(name)
          + " is not one of " + TextUtils.join(", ", PREDEFINED));
    }
    String usage = usage(effect, "android.predefined");

    if (Build.VERSION.SDK_INT < 29) {
      throw unsupported(needs("android.predefined", 29));
    }
    // predefinedId's fallback to click is never reached here, because the name was already found
    // in PREDEFINED.
    vibrate(VibrationEffect.createPredefined(predefinedId(name)), usage);
  }

  /**
   * Unlike the other kinds, this reads no usage field and never goes through vibrate.
   */
  private void feedback(PluginCall call, JSONObject effect) throws Rejection {
    String name = string(effect, "constant", "android.feedback");
    // Unknown names come back as UNKNOWN (-1), which is tested before the API comparison so it
    // cannot pass as a low API level.
    int since = feedbackSince(name);
    if (since == UNKNOWN) {
      throw invalid("android.feedback.constant " + JSONObject.quote(name)
          + " is not an AndroidFeedbackConstant");
    }
    if (Build.VERSION.SDK_INT < since) {
      throw unsupported(needs("android.feedback " + name, since));
    }
    // The since test above ensures the name's own API branch in feedbackConstant is active, so the
    // VIRTUAL_KEY fallback is reached only for virtualKey itself.
    int constant = feedbackConstant(name);

    // performHapticFeedback is a View call, so it runs on the main thread through the Bridge, and
    // the call is settled from there.
    getBridge().executeOnMainThread(() -> {
      try {
        WebView view = getBridge().getWebView();
        if (view == null) {
          call.reject("android.feedback: there is no WebView to perform it on", "not-performed");
          return;
        }
        // The flag bypasses the View's own haptic-enabled flag. A false return is reported with
        // the not-performed code rather than invalid or unsupported.
        if (view.performHapticFeedback(constant, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING)) {
          call.resolve();
        } else {
          call.reject("the system refused View feedback; is Touch feedback off?", "not-performed");
        }
      } catch (RuntimeException e) {
        // The exception's toString, including its class name, becomes the message.
        call.reject("android.feedback: " + e, "not-performed");
      }
    });
  }

  @RequiresApi(36)
  private void envelope(JSONObject effect) throws Rejection {
    // Clamped rather than rejected: 1.7 becomes 1.0 and -0.2 becomes 0.0.
    float initialSharpness = clampUnit(number(effect, "initialSharpness", "android.envelope"));
    JSONArray points = array(effect, "points", "android.envelope");
    if (points.length() == 0) {
      throw invalid("android.envelope.points is empty; an envelope needs at least one control point");
    }
    float[] intensities = new float[points.length()];
    float[] sharpnesses = new float[points.length()];
    long[] durationsMs = new long[points.length()];
    for (int i = 0; i < points.length(); i++) {
      String where = "android.envelope.points[" + i + "]";
      JSONObject point = object(points, i, where);
      intensities[i] = clampUnit(number(point, "intensity", where));
      sharpnesses[i] = clampUnit(number(point, "sharpness", where));
      // Each control point must last at least 1 ms after rounding.
      durationsMs[i] = positiveMs(number(point, "durationMs", where), where + ".durationMs");
    }
    String usage = usage(effect, "android.envelope");

    // The API test comes first and short-circuits, so areEnvelopeEffectsSupported is only called
    // on API 36 and later, even though the method is annotated for 36.
    if (Build.VERSION.SDK_INT < 36 || !vibrator.areEnvelopeEffectsSupported()) {
      throw unsupported(envelopesMissing());
    }
    vibrate(buildBasicEnvelope(initialSharpness, intensities, sharpnesses, durationsMs), usage);
  }

  @RequiresApi(36)
  private static VibrationEffect buildBasicEnvelope(float initialSharpness, float[] intensities,
      float[] sharpnesses, long[] durationsMs) {
    // Control points are added in input order, each with its clamped intensity and sharpness.
    VibrationEffect.BasicEnvelopeBuilder builder = new VibrationEffect.BasicEnvelopeBuilder()
        .setInitialSharpness(initialSharpness);
    for (int i = 0; i < durationsMs.length; i++) {
      builder.addControlPoint(intensities[i], sharpnesses[i], durationsMs[i]);
    }
    return builder.build();
  }

  @RequiresApi(36)
  private void waveformEnvelope(JSONObject effect) throws Rejection {
    // Only positivity is checked here; the vibrator's own range is checked in
    // buildWaveformEnvelope.
    float initialFrequencyHz = positiveHz(
        number(effect, "initialFrequencyHz", "android.waveformEnvelope"),
        "android.waveformEnvelope.initialFrequencyHz");
    JSONArray points = array(effect, "points", "android.waveformEnvelope");
    if (points.length() == 0) {
      throw invalid("android.waveformEnvelope.points is empty; an envelope needs at least one control point");
    }
    float[] amplitudes = new float[points.length()];
    float[] frequenciesHz = new float[points.length()];
    long[] durationsMs = new long[points.length()];
    for (int i = 0; i < points.length(); i++) {
      String where = "android.waveformEnvelope.points[" + i + "]";
      JSONObject point = object(points, i, where);
      amplitudes[i] = clampUnit(number(point, "amplitude", where));
      frequenciesHz[i] = positiveHz(number(point, "frequencyHz", where), where + ".frequencyHz");
      durationsMs[i] = positiveMs(number(point, "durationMs", where), where + ".durationMs");
    }
    String usage = usage(effect, "android.waveformEnvelope");

    // The same check as in envelope: version first, then hardware, with one shared message.
    if (Build.VERSION.SDK_INT < 36 || !vibrator.areEnvelopeEffectsSupported()) {
      throw unsupported(envelopesMissing());
    }
    vibrate(buildWaveformEnvelope(initialFrequencyHz, amplitudes, frequenciesHz, durationsMs,
        "android.waveformEnvelope"), usage);
  }

  @RequiresApi(36)
  private VibrationEffect buildWaveformEnvelope(float initialFrequencyHz, float[] amplitudes,
      float[] frequenciesHz, long[] durationsMs, String kind) throws Rejection {
    // Every frequency is checked against this vibrator's frequency profile before the builder sees
    // it, so an out-of-range value is rejected with a message instead of being dropped.
    VibratorFrequencyProfile profile = vibrator.getFrequencyProfile();
    // When the vibrator reports no profile, no range check is made and the values go to the
    // builder as given.
    if (profile != null) {
      float min = profile.getMinFrequencyHz();
      float max = profile.getMaxFrequencyHz();
      // For example, with a profile of 50..300 Hz, an initial frequency of 40 Hz rejects and names
      // initialFrequencyHz. The first point outside the range is the one reported.
      inRange(initialFrequencyHz, min, max, kind + ".initialFrequencyHz");
      for (int i = 0; i < frequenciesHz.length; i++) {
        inRange(frequenciesHz[i], min, max, kind + ".points[" + i + "].frequencyHz");
      }
    }

    VibrationEffect.WaveformEnvelopeBuilder builder = new VibrationEffect.WaveformEnvelopeBuilder()
        .setInitialFrequencyHz(initialFrequencyHz);
    for (int i = 0; i < durationsMs.length; i++) {
      builder.addControlPoint(amplitudes[i], frequenciesHz[i], durationsMs[i]);
    }
    return builder.build();
  }

  /**
   * From API 36 the message blames the vibrator; below it, the phone's API level.
   */
  private static String envelopesMissing() {
    String why = Build.VERSION.SDK_INT >= 36
        ? "this vibrator does not"
        : "this phone runs API " + Build.VERSION.SDK_INT;
    return "envelope effects need Android 16 and a vibrator that supports them; " + why;
  }

  // --------------------------------------------------------------------
  // Applying
  // --------------------------------------------------------------------

  /** Applies an effect, tagging it with its usage from API 33 on. A {@code null} usage vibrates
   * without attributes. */
  private void vibrate(VibrationEffect effect, String usage) {
    // createForUsage is API 33, so below it the usage is silently dropped and the effect plays
    // without attributes.
    if (usage == null || Build.VERSION.SDK_INT < 33) {
      vibrator.vibrate(effect);
    } else {
      vibrator.vibrate(effect, VibrationAttributes.createForUsage(usageId(usage)));
    }
  }

  @SuppressWarnings("deprecation")
  private void vibrateLegacy(long durationMs) {
    // The deprecated one-shot call, used only below API 26.
    vibrator.vibrate(durationMs);
  }

  @SuppressWarnings("deprecation")
  private void vibrateLegacy(long[] pattern, int repeat) {
    // The deprecated pattern call, whose repeat is -1 for once and 0 to loop from the start.
    vibrator.vibrate(pattern, repeat);
  }

  /**
   * The on/off pattern handed to the vibrator below API 26, where amplitudes do not exist: a step
   * with an amplitude above 0 is on, any other step is off. The pattern starts with an off segment,
   * and adjacent steps in the same state merge into one segment.
   */
  static long[] legacyPattern(long[] timings, int[] amplitudes) {
    // For example, timings [100, 50, 200, 0] with amplitudes [0, 255, 128, 0] give [100, 250, 0].
    // The two sounding steps merge into 250 ms, and the trailing 0 ms off step adds a final 0. A
    // waveform whose first step sounds, such as [30] with [200], gives [0, 30].
    List<Long> pattern = new ArrayList<>();
    long segment = 0;
    boolean sounding = false;
    for (int i = 0; i < timings.length; i++) {
      boolean wantsSound = amplitudes[i] > 0;
      if (wantsSound != sounding) {
        pattern.add(segment);
        segment = 0;
        sounding = wantsSound;
      }
      segment += timings[i];
    }
    pattern.add(segment);
    long[] out = new long[pattern.size()];
    for (int i = 0; i < out.length; i++) {
      out[i] = pattern.get(i);
    }
    return out;
  }

  // --------------------------------------------------------------------
  // The device's vibrator, and the names it is spoken to in
  // --------------------------------------------------------------------

  /** The default vibrator: from the VibratorManager on API 31 and later, otherwise the vibrator
   * service. */
  private static Vibrator defaultVibrator(Context context) {
    // VibratorManager exists only from API 31.
    if (Build.VERSION.SDK_INT >= 31) {
      VibratorManager manager =
          (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
      // Falls back to the vibrator service when the manager service is unavailable.
      if (manager != null) {
        return manager.getDefaultVibrator();
      }
    }
    return legacyVibrator(context);
  }

  @SuppressWarnings("deprecation")
  private static Vibrator legacyVibrator(Context context) {
    return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
  }

  /** A primitive's id, {@link #TOO_OLD} when this phone is older than it, or {@link #UNKNOWN}. */
  private static int primitiveId(String name) {
    // The five names handled first map to platform ids on every version, without an API test. On
    // API 30 and below, lowTick, thud and spin become TOO_OLD. Names outside PRIMITIVES become
    // UNKNOWN on every version.
    switch (name) {
      case "click": return VibrationEffect.Composition.PRIMITIVE_CLICK;
      case "quickRise": return VibrationEffect.Composition.PRIMITIVE_QUICK_RISE;
      case "slowRise": return VibrationEffect.Composition.PRIMITIVE_SLOW_RISE;
      case "quickFall": return VibrationEffect.Composition.PRIMITIVE_QUICK_FALL;
      case "tick": return VibrationEffect.Composition.PRIMITIVE_TICK;
      default:
        if (Build.VERSION.SDK_INT < 31) {
          return contains(PRIMITIVES, name) ? TOO_OLD : UNKNOWN;
        }
        switch (name) {
          case "lowTick": return VibrationEffect.Composition.PRIMITIVE_LOW_TICK;
          case "thud": return VibrationEffect.Composition.PRIMITIVE_THUD;
          case "spin": return VibrationEffect.Composition.PRIMITIVE_SPIN;
          default: return UNKNOWN;
        }
    }
  }

  /**
   * Falls back to click for unmatched names; its only caller passes names already found in
   * PREDEFINED.
   */
  private static int predefinedId(String name) {
    switch (name) {
      case "click": return VibrationEffect.EFFECT_CLICK;
      case "doubleClick": return VibrationEffect.EFFECT_DOUBLE_CLICK;
      case "heavyClick": return VibrationEffect.EFFECT_HEAVY_CLICK;
      case "tick": return VibrationEffect.EFFECT_TICK;
      default: return VibrationEffect.EFFECT_CLICK;
    }
  }

  /**
   * "unknown" and any unmatched name give USAGE_UNKNOWN. "communication" maps to the
   * communication-request usage.
   */
  private static int usageId(String name) {
    switch (name) {
      case "media": return VibrationAttributes.USAGE_MEDIA;
      case "touch": return VibrationAttributes.USAGE_TOUCH;
      case "alarm": return VibrationAttributes.USAGE_ALARM;
      case "ringtone": return VibrationAttributes.USAGE_RINGTONE;
      case "hardwareFeedback": return VibrationAttributes.USAGE_HARDWARE_FEEDBACK;
      case "physicalEmulation": return VibrationAttributes.USAGE_PHYSICAL_EMULATION;
      case "notification": return VibrationAttributes.USAGE_NOTIFICATION;
      case "communication": return VibrationAttributes.USAGE_COMMUNICATION_REQUEST;
      case "accessibility": return VibrationAttributes.USAGE_ACCESSIBILITY;
      default: return VibrationAttributes.USAGE_UNKNOWN;
    }
  }

  /** The API that declared the constant, or {@link #UNKNOWN}. */
  private static int feedbackSince(String name) {
    // The level returned here is compared with SDK_INT in feedback before feedbackConstant is
    // consulted.
    switch (name) {
      case "longPress":
      case "clockTick":
      case "contextClick":
      case "keyboardTap":
      case "virtualKey":
        return 24;
      case "textHandleMove":
      case "keyboardRelease":
      case "virtualKeyRelease":
        return 27;
      case "confirm":
      case "reject":
      case "gestureStart":
      case "gestureEnd":
        return 30;
      case "gestureThresholdActivate":
      case "gestureThresholdDeactivate":
      case "segmentFrequentTick":
      case "segmentTick":
      case "toggleOff":
      case "toggleOn":
      case "dragStart":
        return 34;
      default:
        return UNKNOWN;
    }
  }

  /** The View feedback constant for {@code name}; anything not matched falls back to
   * {@code VIRTUAL_KEY}. */
  private static int feedbackConstant(String name) {
    // The newest tier is tried first. On a phone older than a tier, that tier's names fall through
    // to VIRTUAL_KEY, which is why feedback checks feedbackSince first.
    if (Build.VERSION.SDK_INT >= 34) {
      switch (name) {
        case "gestureThresholdActivate": return HapticFeedbackConstants.GESTURE_THRESHOLD_ACTIVATE;
        case "gestureThresholdDeactivate": return HapticFeedbackConstants.GESTURE_THRESHOLD_DEACTIVATE;
        case "toggleOff": return HapticFeedbackConstants.TOGGLE_OFF;
        case "toggleOn": return HapticFeedbackConstants.TOGGLE_ON;
        case "dragStart": return HapticFeedbackConstants.DRAG_START;
        case "segmentTick": return HapticFeedbackConstants.SEGMENT_TICK;
        case "segmentFrequentTick": return HapticFeedbackConstants.SEGMENT_FREQUENT_TICK;
      }
    }
    if (Build.VERSION.SDK_INT >= 30) {
      switch (name) {
        case "confirm": return HapticFeedbackConstants.CONFIRM;
        case "reject": return HapticFeedbackConstants.REJECT;
        case "gestureStart": return HapticFeedbackConstants.GESTURE_START;
        case "gestureEnd": return HapticFeedbackConstants.GESTURE_END;
      }
    }
    if (Build.VERSION.SDK_INT >= 27) {
      switch (name) {
        case "textHandleMove": return HapticFeedbackConstants.TEXT_HANDLE_MOVE;
        case "keyboardRelease": return HapticFeedbackConstants.KEYBOARD_RELEASE;
        case "virtualKeyRelease": return HapticFeedbackConstants.VIRTUAL_KEY_RELEASE;
      }
    }
    switch (name) {
      case "longPress": return HapticFeedbackConstants.LONG_PRESS;
      case "keyboardTap": return HapticFeedbackConstants.KEYBOARD_TAP;
      case "clockTick": return HapticFeedbackConstants.CLOCK_TICK;
      case "contextClick": return HapticFeedbackConstants.CONTEXT_CLICK;
      default: return HapticFeedbackConstants.VIRTUAL_KEY;
    }
  }

  /**
   * For example, needs("android.composition", 30) on an API 29 phone gives "android.composition
   * needs Android 11 (API 30); this phone runs API 29".
   */
  private static String needs(String what, int api) {
    return what + " needs " + androidName(api) + " (API " + api + ")"
        + "; this phone runs API " + Build.VERSION.SDK_INT;
  }

  /**
   * Levels not listed, such as 24, are named as "Android API 24".
   */
  private static String androidName(int api) {
    switch (api) {
      case 26: return "Android 8";
      case 27: return "Android 8.1";
      case 29: return "Android 10";
      case 30: return "Android 11";
      case 31: return "Android 12";
      case 33: return "Android 13";
      case 34: return "Android 14";
      case 36: return "Android 16";
      default: return "Android API " + api;
    }
  }

  // --------------------------------------------------------------------
  // Reading the call
  // --------------------------------------------------------------------

  private static double number(JSONObject o, String key, String kind) throws Rejection {
    // An absent key and JSON null both count as missing. A numeric string such as "5" is rejected
    // as not a number, and NaN or infinity as not finite.
    Object v = o.opt(key);
    if (v == null || v == JSONObject.NULL) {
      throw invalid(kind + " needs " + key);
    }
    if (!(v instanceof Number)) {
      throw invalid(kind + "." + key + " must be a number, got " + describe(v));
    }
    double d = ((Number) v).doubleValue();
    if (Double.isNaN(d) || Double.isInfinite(d)) {
      throw invalid(kind + "." + key + " must be a finite number");
    }
    return d;
  }

  /**
   * Only a real JSON string passes; numbers and booleans are rejected, not converted.
   */
  private static String string(JSONObject o, String key, String kind) throws Rejection {
    Object v = o.opt(key);
    if (v == null || v == JSONObject.NULL) {
      throw invalid(kind + " needs " + key);
    }
    if (!(v instanceof String)) {
      throw invalid(kind + "." + key + " must be a string, got " + describe(v));
    }
    return (String) v;
  }

  /**
   * An absent key and JSON null both count as missing; an object or a string is rejected with its
   * described value.
   */
  private static JSONArray array(JSONObject o, String key, String kind) throws Rejection {
    Object v = o.opt(key);
    if (v == null || v == JSONObject.NULL) {
      throw invalid(kind + " needs " + key);
    }
    if (!(v instanceof JSONArray)) {
      throw invalid(kind + "." + key + " must be an array, got " + describe(v));
    }
    return (JSONArray) v;
  }

  /**
   * A null element or any non-object element is rejected; a null one is described as "nothing".
   */
  private static JSONObject object(JSONArray a, int i, String kind) throws Rejection {
    Object v = a.opt(i);
    if (!(v instanceof JSONObject)) {
      throw invalid(kind + " must be an object, got " + describe(v));
    }
    return (JSONObject) v;
  }

  /**
   * An absent key or JSON null reads as false; the string "true" is rejected.
   */
  private static boolean optBoolean(JSONObject o, String key, String kind) throws Rejection {
    Object v = o.opt(key);
    if (v == null || v == JSONObject.NULL) {
      return false;
    }
    if (!(v instanceof Boolean)) {
      throw invalid(kind + "." + key + " must be a boolean, got " + describe(v));
    }
    return (Boolean) v;
  }

  /** The declared usage, or {@code null} when none is given. A usage that is given but unknown
   * rejects rather than becoming {@code unknown}. */
  private static String usage(JSONObject effect, String kind) throws Rejection {
    // isNull is true both for an absent key and for JSON null, and either means no usage.
    if (effect.isNull("usage")) {
      return null;
    }
    String name = string(effect, "usage", kind);
    if (!contains(USAGES, name)) {
      throw invalid(kind + ".usage " + JSONObject.quote(name)
          + " is not one of " + TextUtils.join(", ", USAGES));
    }
    return name;
  }

  private static long positiveMs(double value, String where) throws Rejection {
    // Math.round rounds halves up, so 0.5 is accepted as 1 and 0.49 is rejected as 0.
    long ms = Math.round(value);
    if (ms < 1) {
      throw invalid(where + " must be at least 1 ms, got " + format(value));
    }
    return ms;
  }

  private static long nonNegativeMs(double value, String where) throws Rejection {
    // -0.4 and -0.5 round to 0 and are accepted; -0.6 rounds to -1 and is rejected.
    long ms = Math.round(value);
    if (ms < 0) {
      throw invalid(where + " must be 0 ms or more, got " + format(value));
    }
    return ms;
  }

  private static float positiveHz(double value, String where) throws Rejection {
    // No upper bound is applied here.
    if (value <= 0) {
      throw invalid(where + " must be above 0 Hz, got " + format(value));
    }
    return (float) value;
  }

  private static void inRange(float value, float min, float max, String where) throws Rejection {
    // Both bounds are inclusive, so a value equal to min or max passes.
    if (value < min || value > max) {
      throw invalid(where + " " + format(value) + " Hz is outside this vibrator's "
          + format(min) + ".." + format(max) + " Hz; the platform would drop the vibration");
    }
  }

  /** -1 is the device default, {@link VibrationEffect#DEFAULT_AMPLITUDE}; otherwise the amplitude
   * must be at least 1 and is capped at 255. */
  private static int oneShotAmplitude(double value, String where) throws Rejection {
    // Rounding happens before the default test, so -0.6 and -1.2 both round to -1 and select the
    // device default. 0.3 rounds to 0 and is rejected, and 300 is capped to 255.
    long amplitude = Math.round(value);
    if (amplitude == VibrationEffect.DEFAULT_AMPLITUDE) {
      return VibrationEffect.DEFAULT_AMPLITUDE;
    }
    if (amplitude < 1) {
      throw invalid(where + " must be -1 (the device default) or 1..255, got " + format(value)
          + "; a gap is a waveform step");
    }
    return (int) Math.min(255, amplitude);
  }

  private static float clampUnit(double value) {
    // NaN cannot arrive here, because number rejects it first.
    return (float) Math.max(0.0, Math.min(1.0, value));
  }

  private static int clampByte(double value) {
    // For example, 300 gives 255, -5 gives 0, and 127.5 rounds to 128.
    return (int) Math.max(0, Math.min(255, Math.round(value)));
  }

  private static Object finiteOrNull(float value) {
    // Going through Float.toString keeps the float's own digits rather than the widened double's.
    return Float.isNaN(value) || Float.isInfinite(value)
        ? JSONObject.NULL
        : Double.parseDouble(Float.toString(value));
  }

  private static String format(double value) {
    // Whole values below 1e15 in magnitude print without a fraction, so 5.0 prints as "5" while
    // 2.5 stays "2.5". Larger values keep the double form, such as "1.0E15".
    return value == Math.rint(value) && Math.abs(value) < 1e15
        ? String.valueOf((long) value)
        : String.valueOf(value);
  }

  /**
   * Strings are quoted so an empty or space-only value is visible in the message; other values
   * print with their JSON or Java text.
   */
  private static String describe(Object v) {
    if (v == null) {
      return "nothing";
    }
    if (v instanceof String) {
      return JSONObject.quote((String) v);
    }
    return String.valueOf(v);
  }

  /**
   * The match is exact and case-sensitive; a null name never matches.
   */
  private static boolean contains(String[] names, String name) {
    for (String n : names) {
      if (n.equals(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Used for input that is malformed or out of range, whatever the phone.
   */
  private static Rejection invalid(String message) {
    return new Rejection(message, "invalid");
  }

  /**
   * Used when the input is well-formed but this phone or vibrator cannot play it.
   */
  private static Rejection unsupported(String message) {
    return new Rejection(message, "unsupported");
  }

  /** A call refused because of what the call said or what the hardware is, carrying its reject code;
   * its message is passed to the page as the rejection message. */
  private static final class Rejection extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Passed to call.reject in play as the rejection code.
     */
    final String code;

    /**
     * The message becomes the rejection message, so it is written to be read by the page.
     */
    Rejection(String message, String code) {
      super(message);
      this.code = code;
    }
  }
}
