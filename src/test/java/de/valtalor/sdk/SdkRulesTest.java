/*
 * Drives the SDK's PgManager against SdkService bound through Wearable. It checks both what the
 * SDK sends and how it turns replies and status pushes into callbacks. Outcome collects command
 * results on a blocking queue, so a test can wait for each one in order. Events records scanner
 * and display events as strings and compares them as a set, since the SDK delivers them from its
 * own executor. Each test binds a fresh companion before connecting, so the SDK's bind reaches it,
 * then reads back the requests the companion recorded.
 */
package de.valtalor.sdk;

import static app.scanner.Wearable.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.scanner.Wearable;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.BlockTriggersRequest;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.DeviceType;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.IsConnectedRequest;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Request;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Request.BundleCase;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.SetScreenRequest;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.StatusRequest;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Trigger;
import de.valtalor.aidlconnect.v1.sdk.aidl.exceptions.BadTypeException;
import de.valtalor.core.sdk.SdkService;
import de.valtalor.sdk.button.BlockPgTriggersParams;
import de.valtalor.sdk.button.IBlockPgTriggersCallback;
import de.valtalor.sdk.button.PredefinedPgTrigger;
import de.valtalor.sdk.commands.PgCommandParams;
import de.valtalor.sdk.display.IDisplayOutput;
import de.valtalor.sdk.display.IPgSetScreenCallback;
import de.valtalor.sdk.display.PgScreenData;
import de.valtalor.sdk.display.PgTemplateField;
import de.valtalor.sdk.display.RefreshType;
import de.valtalor.sdk.protobuf.AidlClientCommandHandler;
import de.valtalor.sdk.protobuf.SdkClientImpl;
import de.valtalor.sdk.scanner.BarcodeScanResults;
import de.valtalor.sdk.scanner.IPgFeedbackCallback;
import de.valtalor.sdk.scanner.IScannerOutput;
import de.valtalor.sdk.scanner.PgPredefinedFeedback;

/** The SDK's rules against the companion service stand-in: requests, replies, status and gestures. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

	/** A command's outcome: 0 for success, else the error code. */
	static final class Outcome implements IBlockPgTriggersCallback, IPgSetScreenCallback, IPgFeedbackCallback {
		/**
		 * Callbacks may arrive on SDK threads, so a thread-safe queue hands results to the test
		 * thread. Success is stored as 0, so success and error codes share one type.
		 */
		final LinkedBlockingQueue<Integer> results = new LinkedBlockingQueue<>();

		@Override public void onBlockTriggersCommandSuccess() { results.add(0); }
		@Override public void onSuccess() { results.add(0); }
		@Override public void onError(PgError error) { results.add(error.getErrorCode()); }

		int next() throws InterruptedException {
			// Waits up to five seconds. A null from poll means no callback came, and the test
			// fails here instead of unboxing null.
			Integer result = results.poll(5, TimeUnit.SECONDS);
			assertTrue("no outcome", result != null);
			return result;
		}
	}

	/** Subscriber that notes every scanner and display event. */
	static final class Events implements IScannerOutput, IDisplayOutput {
		/**
		 * Synchronized, because events are added from SDK threads while the test thread reads the
		 * size.
		 */
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

		@Override public void onBarcodeScanned(BarcodeScanResults results) { seen.add("scan"); }
		@Override public void onScannerStateChanged(ConnectionStatus status) { seen.add("scanner " + status); }
		@Override public void onScannerConnected() { seen.add("scanner connected"); }
		@Override public void onScannerDisconnected() { seen.add("scanner disconnected"); }
		@Override public void onDisplayStateChanged(ConnectionStatus status) { seen.add("display " + status); }
		@Override public void onDisplayConnected() { seen.add("display connected"); }
		@Override public void onDisplayDisconnected() { seen.add("display disconnected"); }

		/** Waits for the events one push gives; their order is the executor's. */
		void expect(String... events) throws InterruptedException {
			try {
				// Waits only until at least as many events as expected have arrived. On timeout,
				// the message lists what did arrive.
				waitFor(() -> seen.size() >= events.length);
			} catch (AssertionError e) {
				throw new AssertionError("seen " + seen);
			}
			// Comparing sets ignores order, so seen [display CONNECTED, display connected] matches
			// expect("display connected", "display CONNECTED"). An extra distinct event makes the
			// sets differ and fails the test.
			assertEquals(new HashSet<>(Arrays.asList(events)), new HashSet<>(seen));
			// Clearing means the next expect sees only the events of the next push.
			seen.clear();
		}
	}

	final Outcome outcome = new Outcome();

	static PgManager connect() {
		PgManager manager = new PgManager();
		// Idling the main looper after the call lets posted connection work finish before the test
		// sends commands.
		assertTrue(manager.ensureConnectionToService(RuntimeEnvironment.getApplication()));
		shadowOf(Looper.getMainLooper()).idle();
		return manager;
	}

	/**
	 * Takes the last entry the companion recorded, which the tests treat as the request of the
	 * latest command.
	 */
	BlockTriggersRequest lastBlock(SdkService companion) {
		List<Request> sent = companion.received(BundleCase.BLOCK_TRIGGERS_BUNDLE);
		return sent.get(sent.size() - 1).getBlockTriggersBundle();
	}

	/**
	 * Renders each trigger as button id and gesture, e.g. "1 SINGLE_CLICK", so lists compare as
	 * plain strings.
	 */
	static List<String> gestures(List<Trigger> triggers) {
		List<String> result = new ArrayList<>();
		for (Trigger trigger : triggers) {
			result.add(trigger.getButtonId() + " " + trigger.getGesture());
		}
		return result;
	}

	@Test
	public void triggerBlockRequestsCarryTheGesturesOfTheMainButton() throws Exception {
		SdkService companion = Wearable.bindCompanion(true);
		PgManager manager = connect();

		// No triggers named: all are blocked, as a single click of the main button.
		manager.blockPgTrigger(new BlockPgTriggersParams(true, Collections.emptyList(), Collections.emptyList(), -5)
				.toCommand(new PgCommandParams(true)), outcome);
		assertEquals(0, outcome.next());
		BlockTriggersRequest block = lastBlock(companion);
		assertTrue(block.getBlockAll());
		assertEquals(Arrays.asList("1 SINGLE_CLICK"), gestures(block.getBlockedList()));
		// The negative timeout of -5 arrives as 0.
		assertEquals(0, block.getBlockingTimeoutMs());
		// Only this first command was built with PgCommandParams(true), and the first recorded
		// request carries replaceQueue in its header.
		assertTrue(companion.received(BundleCase.BLOCK_TRIGGERS_BUNDLE).get(0).getHeader().getReplaceQueue());
		assertTrue(companion.areTriggersBlocked());

		manager.blockPgTrigger(new BlockPgTriggersParams(true,
				Arrays.asList(PredefinedPgTrigger.DoubleClickMainPgTrigger.INSTANCE, PredefinedPgTrigger.TripleClickMainPgTrigger.INSTANCE),
				Arrays.asList(PredefinedPgTrigger.DefaultPgTrigger.INSTANCE), 3000).toCommand(), outcome);
		// With triggers named, blockAll is false and the blocked list keeps the given order. The
		// default trigger is sent in unblockedBy as SINGLE_CLICK of button 1.
		assertEquals(0, outcome.next());
		block = lastBlock(companion);
		assertFalse(block.getBlockAll());
		assertEquals(Arrays.asList("1 DOUBLE_CLICK", "1 TRIPLE_CLICK"), gestures(block.getBlockedList()));
		assertEquals(Arrays.asList("1 SINGLE_CLICK"), gestures(block.getUnblockedByList()));
		assertEquals(3000, block.getBlockingTimeoutMs());

		// Unblocking drops both lists.
		manager.blockPgTrigger(new BlockPgTriggersParams(false,
				Arrays.asList(PredefinedPgTrigger.DoubleClickMainPgTrigger.INSTANCE),
				Arrays.asList(PredefinedPgTrigger.DefaultPgTrigger.INSTANCE), null).toCommand(), outcome);
		assertEquals(0, outcome.next());
		block = lastBlock(companion);
		assertFalse(block.getBlockAll());
		// With block false, both lists are sent empty even though triggers were passed, and a null
		// timeout is accepted.
		assertEquals(0, block.getBlockedCount());
		assertEquals(0, block.getUnblockedByCount());
		assertFalse(companion.areTriggersBlocked());
	}

	@Test
	public void screenRequestAndTheServicesReply() throws Exception {
		SdkService companion = Wearable.bindCompanion(true);
		PgManager manager = connect();

		manager.setScreen(new PgScreenData("PG3", new PgTemplateField[] {
				new PgTemplateField(1, "Location", "A-01-02", "3/7"), new PgTemplateField(2, "", "Pick 4")},
				RefreshType.PARTIAL_REFRESH), outcome);
		assertEquals(0, outcome.next());
		SetScreenRequest screen = companion.getScreen();
		assertEquals("PG3", screen.getTemplateId());
		assertEquals(SetScreenRequest.RefreshType.PARTIAL_REFRESH, screen.getRefreshType());
		assertEquals(2, screen.getTemplateFieldsCount());
		SetScreenRequest.TemplateField first = screen.getTemplateFields(0);
		assertEquals(Arrays.asList(1, "Location", "A-01-02", "3/7"),
				Arrays.asList(first.getFieldId(), first.getHeader(), first.getContent(), first.getHeaderRight()));

		// A refusal comes back as the service's status code.
		manager.setScreen(new PgScreenData("", new PgTemplateField[0]), outcome);
		// An empty template id is refused. The callback gets error code 3, and the companion keeps
		// the previous screen, PG3.
		assertEquals(3, outcome.next());
		assertEquals("PG3", companion.getScreen().getTemplateId());
	}

	@Test
	public void feedbackNeedsAPairedScanner() throws Exception {
		SdkService companion = Wearable.bindCompanion(false);
		PgManager manager = connect();

		manager.triggerFeedback(PgPredefinedFeedback.SUCCESS, outcome);
		// With no scanner paired, the command fails with code 7 and nothing is sent, as the empty
		// feedback list shows.
		assertEquals(7, outcome.next());
		assertTrue(companion.received(BundleCase.FEEDBACK_BUNDLE).isEmpty());

		companion.setStatus(StatusRequest.Status.CONNECTED, DeviceType.MARK2);
		manager.triggerFeedback(PgPredefinedFeedback.SPECIAL_1, outcome);
		assertEquals(0, outcome.next());
		// After pairing, SPECIAL_1 is sent as predefined feedback id 3. It is the first feedback
		// request recorded because the earlier command never went out.
		assertEquals(3, companion.received(BundleCase.FEEDBACK_BUNDLE).get(0).getFeedbackBundle().getPredefinedFeedbackId());
	}

	@Test
	public void statusChangesReachTheScannerOrTheDisplaySubscribers() throws Exception {
		SdkService companion = Wearable.bindCompanion(false);
		PgManager manager = new PgManager();
		Events events = new Events();
		manager.subscribeToScans(events);
		manager.subscribeToDisplayEvents(events);
		// Once connected the SDK reports the devices' states.
		manager.ensureConnectionToService(RuntimeEnvironment.getApplication());
		// Subscribing before connecting lets the test see the initial reports: with nothing
		// paired, both kinds of subscriber get a disconnected event.
		events.expect("scanner disconnected", "display disconnected");

		companion.setStatus(StatusRequest.Status.CONNECTED, DeviceType.DEVICE3);
		// A DEVICE3 status reaches display subscribers only, as a connected event plus the state
		// change, and the scanner stays disconnected.
		events.expect("display connected", "display CONNECTED");
		assertTrue(manager.isConnectedToDisplay());
		assertFalse(manager.isConnectedToScanner());

		companion.setStatus(StatusRequest.Status.RECONNECTING, DeviceType.MARK2);
		// RECONNECTING counts as not connected, so it adds a disconnected event. SEARCHING right
		// after it yields only the state event.
		events.expect("scanner disconnected", "scanner RECONNECTING");
		companion.setStatus(StatusRequest.Status.SEARCHING, DeviceType.MARK2);
		events.expect("scanner SEARCHING");

		// A state and a device type the SDK does not know: an error of the scanner.
		new SdkClientImpl(manager).setConnectionStatus(StatusRequest.newBuilder().setStatusValue(99).setDeviceTypeValue(9).build());
		// The unknown values 99 and 9 went straight into SdkClientImpl, bypassing the companion.
		// They reach scanner subscribers as a disconnected event and ERROR.
		events.expect("scanner disconnected", "scanner ERROR");
	}

	@Test
	public void aServiceRequestOfAnotherKindIsRejected() {
		AidlClientCommandHandler handler = new AidlClientCommandHandler(new SdkClientImpl(new PgManager()));
		try {
			handler.handleCommand(Request.newBuilder().setIsConnectedBundle(IsConnectedRequest.getDefaultInstance()).build());
			// Reaching this line means no BadTypeException was thrown for the is-connected
			// request, so the test fails.
			fail();
		} catch (BadTypeException expected) {
		}
	}
}
