/*
 * Plays haptic effects through the plugin's play call and checks what reaches the vibrator:
 * Robolectric's ShadowVibrator records one-shots, patterns, primitives and cancellation, while
 * PhoneVibrator records the View feedback constant. supportPrimitives rewrites the vibrator's info
 * so the plugin sees composition support, and play wraps an effect in the effect options the
 * plugin expects. Each test launches a fresh Page, and rejections are checked by their code,
 * invalid or unsupported, and their exact message.
 */
package games.spektra.plugins.haptics;

import static com.mitarix.idletycoon.Page.assertRejects;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.vibrator.IVibrator;
import android.os.SystemVibrator;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorInfo;
import android.os.vibrator.PrebakedSegment;
import android.view.HapticFeedbackConstants;

import com.mitarix.idletycoon.Page;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemVibrator;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/**
 * Config installs PhoneVibrator for every test here, so feedback performed on the WebView reaches
 * its recording method.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpektraHapticsPluginTest.PhoneVibrator.class)
public class SpektraHapticsPluginTest {
    /** The system vibrator that View feedback reaches, which Robolectric leaves unrecorded. */
    @Implements(value = SystemVibrator.class, isInAndroidSdk = false)
    public static class PhoneVibrator extends ShadowSystemVibrator {
        /**
         * Static, so it outlives the shadow instance and the test can read it; launch resets it to
         * -1 before each test.
         */
        static int feedback;

        @Implementation
        protected void performHapticFeedback(int constant, boolean always, String reason, boolean fromIme) {
            feedback = constant;
        }
    }

    private Page page;
    private ShadowVibrator vibrator;

    @Before
    public void launch() {
        page = Page.launch();
        PhoneVibrator.feedback = -1;
        // Shadow of the vibrator service on which the plugin's vibrations are recorded and read
        // back by the tests.
        vibrator = shadowOf(page.activity.getSystemService(Vibrator.class));
    }

    /** What this vibrator reports it supports; Robolectric's own vibrator supports no primitive. */
    private void supportPrimitives(int... ids) {
        // Compose capability plus each id with a duration of 12 ms; the built info replaces the
        // vibrator's mVibratorInfo field by reflection, since otherwise no primitive is reported.
        VibratorInfo.Builder info = new VibratorInfo.Builder(0).setCapabilities(IVibrator.CAP_COMPOSE_EFFECTS);
        for (int id : ids) info.setSupportedPrimitive(id, 12);
        ReflectionHelpers.setField(page.activity.getSystemService(Vibrator.class), "mVibratorInfo", info.build());
    }

    private JSONObject play(String effect) throws Exception {
        return page.call("SpektraHaptics", "play", "{effect: " + effect + "}");
    }


    @Test
    public void getCapabilitiesReportsThePhoneAndItsVibrator() throws Exception {
        supportPrimitives(VibrationEffect.Composition.PRIMITIVE_CLICK);
        // Durations are set on the shadow as well, and getCapabilities reports 12 ms for click.
        vibrator.setPrimitiveDurations(VibrationEffect.Composition.PRIMITIVE_CLICK, 12);
        JSONObject data = page.call("SpektraHaptics", "getCapabilities", "{}").getJSONObject("data");
        assertEquals("android", data.getString("platform"));
        JSONObject android = data.getJSONObject("android");
        // The test runs at API 35, reported as sdkInt; at that level the report has no envelope
        // support and null envelope and frequency fields.
        assertEquals(35, android.getInt("sdkInt"));
        assertTrue(android.getBoolean("hasVibrator"));
        assertFalse(android.getBoolean("hasAmplitudeControl"));
        assertTrue(android.getJSONObject("primitives").getBoolean("click"));
        assertFalse(android.getJSONObject("primitives").getBoolean("thud"));
        assertEquals(12, android.getJSONObject("primitiveDurationsMs").getInt("click"));
        // A predefined effect whose support the vibrator does not state comes back as unknown.
        assertEquals("unknown", android.getJSONObject("predefined").getString("doubleClick"));
        assertFalse(android.getBoolean("envelopes"));
        assertTrue(android.isNull("envelopeInfo"));
        assertTrue(android.isNull("frequencyRangeHz"));
        assertTrue(android.getBoolean("touchFeedbackEnabled"));
    }

    @Test
    public void oneShotVibratesForItsDurationWithItsUsage() throws Exception {
        assertTrue(play("{kind: 'android.oneShot', durationMs: 120, amplitude: 200, usage: 'touch'}")
            .getBoolean("success"));
        // The shadow records the duration of the last one-shot, and usage 'touch' becomes
        // USAGE_TOUCH in its attributes.
        assertEquals(120, vibrator.getMilliseconds());
        assertEquals(VibrationAttributes.USAGE_TOUCH,
            ((VibrationAttributes) vibrator.getVibrationAttributesFromLastVibration()).getUsage());
        // Amplitude -1 is accepted as the device default.
        assertTrue(play("{kind: 'android.oneShot', durationMs: 40, amplitude: -1}").getBoolean("success"));
        assertEquals(40, vibrator.getMilliseconds());
    }

    @Test
    public void waveformPlaysItsStepsOnceOrInALoop() throws Exception {
        String steps = "steps: [{durationMs: 10, amplitude: 0}, {durationMs: 20, amplitude: 255}]";
        assertTrue(play("{kind: 'android.waveform', " + steps + "}").getBoolean("success"));
        // The pattern is the step durations in order; repeat -1 plays once, and loop true repeats
        // from index 0.
        assertArrayEquals(new long[] {10, 20}, vibrator.getPattern());
        assertEquals(-1, vibrator.getRepeat());
        assertTrue(play("{kind: 'android.waveform', loop: true, " + steps + "}").getBoolean("success"));
        assertEquals(0, vibrator.getRepeat());
    }

    @Test
    public void compositionPlaysSupportedPrimitivesAndNamesTheOthers() throws Exception {
        supportPrimitives(VibrationEffect.Composition.PRIMITIVE_CLICK, VibrationEffect.Composition.PRIMITIVE_TICK);
        assertTrue(play("{kind: 'android.composition', steps: [{primitive: 'click', scale: 1.7, delayMs: 0},"
            + " {primitive: 'tick', scale: 0.5, delayMs: 10}]}").getBoolean("success"));
        // Scale 1.7 arrives clamped to 1, while 0.5 and the 10 ms delay pass unchanged.
        assertEquals(Arrays.asList(
            new ShadowVibrator.PrimitiveEffect(VibrationEffect.Composition.PRIMITIVE_CLICK, 1f, 0),
            new ShadowVibrator.PrimitiveEffect(VibrationEffect.Composition.PRIMITIVE_TICK, 0.5f, 10)),
            vibrator.getPrimitiveSegmentsInPrimitiveEffects());

        // Every unsupported primitive is named in step order, skipping the supported click, and
        // the whole composition is refused.
        assertRejects(play("{kind: 'android.composition', steps: [{primitive: 'thud', scale: 1, delayMs: 0},"
            + " {primitive: 'click', scale: 1, delayMs: 0}, {primitive: 'spin', scale: 1, delayMs: 0}]}"),
            "unsupported", "android.composition: this vibrator does not support primitive thud, spin");
        // An unknown name is invalid rather than unsupported, and the message lists the eight
        // names the plugin knows.
        assertRejects(play("{kind: 'android.composition', steps: [{primitive: 'buzz', scale: 1, delayMs: 0}]}"),
            "invalid", "android.composition.steps[0].primitive \"buzz\" is not one of click, tick, lowTick,"
                + " thud, spin, quickRise, slowRise, quickFall");
    }

    @Test
    public void predefinedPlaysTheNamedEffect() throws Exception {
        assertTrue(play("{kind: 'android.predefined', effect: 'doubleClick'}").getBoolean("success"));
        // ShadowVibrator keeps the played segments in a static field read by reflection; the first
        // is the prebaked double-click effect.
        List<?> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        assertEquals(VibrationEffect.EFFECT_DOUBLE_CLICK, ((PrebakedSegment) segments.get(0)).getEffectId());
    }

    @Test
    public void feedbackIsPerformedOnTheWebView() throws Exception {
        assertTrue(play("{kind: 'android.feedback', constant: 'confirm'}").getBoolean("success"));
        // PhoneVibrator holds the last constant: confirm maps to CONFIRM and longPress to
        // LONG_PRESS.
        assertEquals(HapticFeedbackConstants.CONFIRM, PhoneVibrator.feedback);
        assertTrue(play("{kind: 'android.feedback', constant: 'longPress'}").getBoolean("success"));
        assertEquals(HapticFeedbackConstants.LONG_PRESS, PhoneVibrator.feedback);
        assertRejects(play("{kind: 'android.feedback', constant: 'sparkle'}"),
            "invalid", "android.feedback.constant \"sparkle\" is not an AndroidFeedbackConstant");
    }

    @Test
    public void envelopesAreValidatedThenRefusedBelowAndroid16() throws Exception {
        String refused = "envelope effects need Android 16 and a vibrator that supports them; this phone runs API 35";
        // At API 35 both envelope kinds are refused as unsupported.
        assertRejects(play("{kind: 'android.envelope', initialSharpness: 0.5,"
            + " points: [{intensity: 1, sharpness: 0.5, durationMs: 20}]}"), "unsupported", refused);
        assertRejects(play("{kind: 'android.waveformEnvelope', initialFrequencyHz: 60,"
            + " points: [{amplitude: 1, frequencyHz: 100, durationMs: 20}]}"), "unsupported", refused);
        // Empty points are still reported as invalid here, so the points are validated before the
        // Android version is checked.
        assertRejects(play("{kind: 'android.envelope', initialSharpness: 0.5, points: []}"), "invalid",
            "android.envelope.points is empty; an envelope needs at least one control point");
        assertRejects(play("{kind: 'android.waveformEnvelope', initialFrequencyHz: 60, points: []}"), "invalid",
            "android.waveformEnvelope.points is empty; an envelope needs at least one control point");
    }

    @Test
    public void playRefusesWhatItCannotPlay() throws Exception {
        assertRejects(page.call("SpektraHaptics", "play", "{}"),
            "invalid", "play needs an effect object: { effect: { kind, ... } }");
        assertRejects(play("{kind: 'android.rumble'}"), "invalid", "unknown effect kind \"android.rumble\";"
            + " Android plays android.oneShot, android.waveform, android.composition, android.predefined,"
            + " android.feedback, android.envelope, android.waveformEnvelope");
        // An ios kind is unsupported rather than unknown, while the unknown android kind above is
        // invalid and lists the playable kinds.
        assertRejects(play("{kind: 'ios.impact'}"), "unsupported", "ios.impact is an iOS effect; this is Android");
        // Amplitude 0 is refused for a one-shot; silence belongs in a waveform step.
        assertRejects(play("{kind: 'android.oneShot', durationMs: 10, amplitude: 0}"), "invalid",
            "android.oneShot.amplitude must be -1 (the device default) or 1..255, got 0; a gap is a waveform step");
        assertRejects(play("{kind: 'android.waveform', steps: []}"),
            "invalid", "android.waveform.steps is empty; a waveform needs at least one step");
        // 0.4 ms rounds to 0, so the waveform lasts 0 ms in total and is refused though the step
        // itself is valid.
        assertRejects(play("{kind: 'android.waveform', steps: [{durationMs: 0.4, amplitude: 9}]}"), "invalid",
            "android.waveform lasts 0 ms; at least one step needs a durationMs of 1 or more");
        assertRejects(play("{kind: 'android.predefined', effect: 'tick', usage: 'game'}"), "invalid",
            "android.predefined.usage \"game\" is not one of unknown, touch, media, hardwareFeedback,"
                + " physicalEmulation, notification, alarm, ringtone, communication, accessibility");
        // With the shadow reporting no vibrator, even a valid predefined effect is refused as
        // unsupported.
        vibrator.setHasVibrator(false);
        assertRejects(play("{kind: 'android.predefined', effect: 'tick'}"),
            "unsupported", "android.predefined: this device has no vibrator");
    }

    @Test
    public void durationsAreRoundedAndAmplitudesClamped() throws Exception {
        // Durations round to the nearest millisecond: 0.4 becomes 0 and is refused, 0.5 becomes 1
        // and plays for 1 ms, and amplitude 300 is clamped rather than refused.
        assertRejects(play("{kind: 'android.oneShot', durationMs: 0.4, amplitude: 9}"),
            "invalid", "android.oneShot.durationMs must be at least 1 ms, got 0.4");
        assertTrue(play("{kind: 'android.oneShot', durationMs: 0.5, amplitude: 300}").getBoolean("success"));
        assertEquals(1, vibrator.getMilliseconds());
        // Amplitude -0.6 is accepted, unlike amplitude 0.
        assertTrue(play("{kind: 'android.oneShot', durationMs: 5, amplitude: -0.6}").getBoolean("success"));
        assertRejects(play("{kind: 'android.waveform', steps: [{durationMs: -0.6, amplitude: 9}]}"), "invalid",
            "android.waveform.steps[0].durationMs must be 0 ms or more, got -0.6");
        // A step of -0.4 ms rounds to 0 and is kept in the pattern, while -0.6 above is refused;
        // amplitudes 255.6 and -3 pass, clamped.
        assertTrue(play("{kind: 'android.waveform', steps: [{durationMs: -0.4, amplitude: 255.6},"
            + " {durationMs: 30, amplitude: -3}]}").getBoolean("success"));
        assertArrayEquals(new long[] {0, 30}, vibrator.getPattern());
    }

    @Test
    public void legacyPatternMergesStepsOfTheSameState() {
        // Steps of the same state merge: off 10, then 255 and 200 are both on, so 20 + 30 = 50,
        // then off 40; the legacy pattern starts with an off time, so a lone on step of 100 ms
        // gets a leading 0.
        assertArrayEquals(new long[] {10, 50, 40},
            SpektraHapticsPlugin.legacyPattern(new long[] {10, 20, 30, 40}, new int[] {0, 255, 200, 0}));
        assertArrayEquals(new long[] {0, 100},
            SpektraHapticsPlugin.legacyPattern(new long[] {100}, new int[] {255}));
    }

    @Test
    public void stopAndPauseCancelTheVibration() throws Exception {
        play("{kind: 'android.oneShot', durationMs: 5000, amplitude: -1}");
        assertTrue(vibrator.isVibrating());
        // stop cancels a running 5000 ms one-shot.
        assertTrue(page.call("SpektraHaptics", "stop", "{}").getBoolean("success"));
        assertFalse(vibrator.isVibrating());

        play("{kind: 'android.oneShot', durationMs: 5000, amplitude: -1}");
        // Pausing the activity cancels the vibration too, with no stop call.
        page.controller.pause();
        assertTrue(vibrator.isCancelled());
        assertFalse(vibrator.isVibrating());
    }
}
