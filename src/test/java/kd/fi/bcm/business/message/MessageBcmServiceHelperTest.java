/*
 * Sends one email, one short message and two system notices through the message-centre helper and
 * reads the centre's sent list back, where only two new entries appear: the email, which keeps its
 * one non-blank address, and the notice that has receivers.
 */
package kd.fi.bcm.business.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.servicehelper.message.MessageCenterServiceHelper;
import kd.bos.servicehelper.message.MessageCenterServiceHelper.SentMessage;

/** Notices go to the message centre, one channel a method; receivers without an address are left out. */
public class MessageBcmServiceHelperTest {

    @Test
    public void blankAddressesAreLeftOutAndNoReceiverSendsNothing() {
        // The sent list is counted first because earlier tests may already have filled it, so
        // every index below is an offset from this count.
        int before = MessageCenterServiceHelper.getSentMessages().size();
        MessageBcmServiceHelper.sendEmailMessage(Arrays.asList("a@example.com", "", null), "Title", "Body");
        // Both receivers here are blank or null, so nothing is sent and the count does not move.
        MessageBcmServiceHelper.sendShortMessage(Arrays.asList(" ", null), "Body");
        MessageBcmServiceHelper.sendSystemMessage("Done", "Uploaded", Collections.<Long>emptyList(), null);
        MessageBcmServiceHelper.sendSystemMessage("Done", "Uploaded", Arrays.asList(11L, 12L), "report:5");

        List<SentMessage> sent = MessageCenterServiceHelper.getSentMessages();
        assertEquals(before + 2, sent.size());
        assertEquals("email to [a@example.com]: Title - Body", sent.get(before).toString());
        // Only the start of the text is compared, and the message is passed along so that a
        // failure prints the full text.
        assertTrue(sent.get(before + 1).toString(), sent.get(before + 1).toString().startsWith("system to [11, 12]: Done - Uploaded (report:5)"));
    }
}
