/*
 * Tests firmware update through IHSSoftwareUpdater against images stored as
 * IhsHost.cloudDir/<model>/<build>.bin. The delegate records finds, progress and results as
 * strings, and connect attaches it to a newly connected headset's updater. The tests cover a check
 * made without a call and a manual check, chunked frames with 4-bit sequence numbers and
 * acknowledgements, the selected one of two listed headsets, an image cut short after the check,
 * which host the cloud account is offered to, and the result reported by abort.
 */
package com.gn.intelligentheadset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gn.intelligentheadset.gninternal.impl.discovery.LeScanDescriptor;
import com.gn.intelligentheadset.subsys.IHSSoftwareUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 7: firmware update, with the cloud stand-in serving the image. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest
{
    private final IhsHost host = new IhsHost();
    private final Headset headset = new Headset("00:11:22:33:44:88", "GN IH Four");
    /**
     * A copy-on-write list lets the delegate append from callback threads while the test reads it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final IHSSoftwareUpdater.IHSSoftwareUpdateDelegate delegate = new IHSSoftwareUpdater.IHSSoftwareUpdateDelegate()
    {
        @Override
        public void didFindDeviceWithBuildNumber(IHSSoftwareUpdater updater, int current, int latest)
        {
            heard.add("found " + current + " " + latest);
        }

        @Override
        public void softwareUpdateProgressedTo(IHSSoftwareUpdater updater, float percentage, Date end, int seconds)
        {
            heard.add("progress " + percentage);
        }

        @Override
        public void didFinishSoftwareUpdateWithResult(IHSSoftwareUpdater updater, boolean success, int error)
        {
            heard.add("finished " + success + " " + error);
        }
    };

    private IHSSoftwareUpdater connect()
    {
        IHSSoftwareUpdater updater = host.connect(headset, new LeScanDescriptor(headset.address, "GN IH Four")).getSoftwareUpdater();
        updater.setDelegate(delegate);
        return updater;
    }

    @Test
    public void thePeriodicCheckFindsTheImageWhichIsSentInAcknowledgedChunks() throws Exception
    {
        // Bytes 1 to 20 make the order of the reassembled image checkable.
        byte[] image = new byte[20];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i + 1);
        File dir = new File(IhsHost.cloudDir, Headset.HARDWARE);
        dir.mkdirs();
        // Builds 1049 and 1050 are both present, and the find reports the higher one, 1050.
        Files.write(new File(dir, "1049.bin").toPath(), new byte[5]);
        Files.write(new File(dir, "1050.bin").toPath(), image);
        headset.set(Headset.UPDATE_CONTROL, new byte[] {1, 0, 1, 0, 0, 0, 0, 0, 0, 0});

        IHSSoftwareUpdater updater = connect();
        // No check is requested here, so the 15 s wait relies on the updater checking by itself.
        IhsHost.waitFor(() -> heard.contains("found 1042 1050"), 15000);
        assertTrue(updater.beginSoftwareUpdate());
        IhsHost.waitFor(() -> headset.written(Headset.UPDATE_DATA).size() >= 2, 5000);

        // These notifications are expected to carry the transfer to completion, reporting 100%
        // progress and success.
        headset.notify(Headset.UPDATE_STATUS, new byte[] {1});
        headset.notify(Headset.UPDATE_CONTROL, new byte[] {1, 0, 2, 0, 20, 0, 0, 0, 0, 0});
        headset.notify(Headset.UPDATE_CONTROL, new byte[] {3, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        IhsHost.idle();

        TreeMap<Integer, byte[]> frames = new TreeMap<>();
        for (byte[] frame : headset.written(Headset.UPDATE_DATA))
        {
            // The high nibble of the first byte is the payload length and the low nibble the
            // sequence; 20 bytes at up to 15 per frame need at least two frames.
            byte[] payload = new byte[(frame[0] >> 4) & 0x0F];
            System.arraycopy(frame, 1, payload, 0, payload.length);
            // Keying by sequence lets a resent frame replace its earlier copy, and the TreeMap
            // restores sending order.
            frames.put(frame[0] & 0x0F, payload);
        }
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (byte[] payload : frames.values()) received.write(payload);
        assertArrayEquals(image, received.toByteArray());
        assertTrue(heard.contains("progress 100.0"));
        assertEquals("finished true 0", heard.get(heard.size() - 1));
        assertTrue(!updater.isSoftwareUpdateInProgress());
    }

    /** The sequence number of each frame written from index from on. */
    private List<Integer> sequences(int from)
    {
        List<Integer> seqs = new ArrayList<>();
        List<byte[]> frames = headset.written(Headset.UPDATE_DATA);
        // Reads the low-nibble sequence of each frame; subList throws if from is larger than the
        // number of frames written.
        for (byte[] frame : frames.subList(from, frames.size())) seqs.add(frame[0] & 0x0F);
        return seqs;
    }

    @Test
    public void theChunkWindowWrapsItsSequenceAndResendsOnAcknowledgeAndTimeout() throws Exception
    {
        // 300 bytes at 15 per frame make 20 frames, so the sequence must wrap after 15.
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        File dir = new File(IhsHost.cloudDir, "IHS-HW3");
        dir.mkdirs();
        Files.write(new File(dir, "7.bin").toPath(), image);
        headset.set(Headset.MODEL, "IHS-HW3".getBytes());
        headset.set(Headset.UPDATE_CONTROL, new byte[] {1, 0, 1, 0, 0, 0, 0, 0, 0, 0});
        IHSSoftwareUpdater updater = connect();
        updater.checkForSoftwareUpdate();
        IhsHost.waitFor(() -> heard.contains("found 1042 7"), 5000);
        updater.beginSoftwareUpdate();
        IhsHost.waitFor(() -> headset.written(Headset.UPDATE_DATA).size() >= 8, 5000);
        // Eight frames are sent before any acknowledgement.
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7), sequences(0).subList(0, 8));

        // Status 3 is expected to resend sequence 4 and then send 8 to 11.
        headset.notify(Headset.UPDATE_STATUS, new byte[] {3});
        assertEquals(List.of(4, 8, 9, 10, 11), sequences(8).subList(0, 5));
        // Status 0x1B is expected to send 12 to 15 and then wrap to 0 to 3.
        headset.notify(Headset.UPDATE_STATUS, new byte[] {0x1B});
        assertEquals(List.of(12, 13, 14, 15, 0, 1, 2, 3), sequences(13).subList(0, 8));
        byte[] last = headset.written(Headset.UPDATE_DATA).get(20);
        // Write 20 is data frame 19, which starts at 19 * 15 = 285: a full 15 bytes with sequence
        // 19 mod 16 = 3, giving 0xF3, and a first payload byte of (byte) 285.
        assertEquals((byte) 0xF3, last[0]);
        assertEquals((byte) 285, last[1]);

        // With no further acknowledgement, sequence 12 must be resent within 3000 ms.
        IhsHost.waitFor(() -> sequences(21).contains(12), 3000);
    }

    @Test
    public void withTwoHeadsetsListedTheSelectedOneHearsItsOwnCheckAndDownload() throws Exception
    {
        File dir = new File(IhsHost.cloudDir, "IHS-HW5");
        dir.mkdirs();
        Files.write(new File(dir, "12.bin").toPath(), new byte[5]);
        headset.set(Headset.MODEL, "IHS-HW5".getBytes());
        host.startServiceBehindLicence();
        host.open().connect();
        FindHeadsetsTest.advertise(host.adapter, headset.device, true);
        FindHeadsetsTest.advertise(host.adapter, new Headset("00:11:22:33:44:89", "GN IH Five").device, true);
        IhsHost.idle();
        // Both advertised headsets are offered before one is selected.
        assertEquals(2, host.listener.selections.get(host.listener.selections.size() - 1).size());

        // The descriptor built here equals the listed one because their addresses match.
        host.ihs.selectDevice(new LeScanDescriptor(headset.address, "GN IH Four"));
        IhsHost.idle();
        headset.connect(-60);
        IhsHost.idle();
        IHSSoftwareUpdater updater = host.listener.selected.get(0).getSoftwareUpdater();
        updater.setDelegate(delegate);
        updater.checkForSoftwareUpdate();
        IhsHost.waitFor(() -> heard.contains("found 1042 12"), 5000);
        assertTrue(updater.beginSoftwareUpdate());
        // Starting the update is expected to report progress 0.0 to this headset's delegate.
        IhsHost.waitFor(() -> heard.contains("progress 0.0"), 5000);
    }

    @Test
    public void anImageCutShortOnTheWayFailsTheUpdateAndSendsNothing() throws Exception
    {
        File image = new File(IhsHost.cloudDir, "IHS-HW6/20.bin");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[30]);
        headset.set(Headset.MODEL, "IHS-HW6".getBytes());
        IHSSoftwareUpdater updater = connect();
        updater.checkForSoftwareUpdate();
        IhsHost.waitFor(() -> heard.contains("found 1042 20"), 5000);

        // The image shrinks from 30 to 10 bytes after the check; beginSoftwareUpdate still returns
        // true, and the failure comes later as -1 with no data frames written.
        Files.write(image.toPath(), new byte[10]);
        assertTrue(updater.beginSoftwareUpdate());
        IhsHost.waitFor(() -> heard.contains("finished false -1"), 5000);
        assertFalse(updater.isSoftwareUpdateInProgress());
        assertTrue(headset.written(Headset.UPDATE_DATA).isEmpty());
    }

    @Test
    public void theCloudAccountIsOfferedToTheCloudAlone() throws Exception
    {
        connect().checkForSoftwareUpdate();
        // After a check, the default Authenticator is expected to answer apiuser for the
        // configured cloud URL and null for another host.
        assertEquals("apiuser", askForAccount(new URL(System.getProperty("ihs.cloud.url") + "/firmware/IHS-HW2/1.bin")).getUserName());
        assertNull(askForAccount(new URL("http://localhost:8080/firmware/IHS-HW2/1.bin")));
    }

    private static PasswordAuthentication askForAccount(URL url)
    {
        // Asks the JVM's default Authenticator for the URL's host, port and protocol; the answer
        // is null when no default is set or the default declines.
        return Authenticator.requestPasswordAuthentication(url.getHost(), null, url.getPort(), url.getProtocol(),
                "cloud", "basic", url, Authenticator.RequestorType.SERVER);
    }

    @Test
    public void anAbortReportsMinusTwo()
    {
        // An abort with no update running is still expected to report failure with error -2.
        connect().abortSoftwareUpdate();
        IhsHost.idle();
        assertEquals(List.of("finished false -2"), heard);
    }
}
