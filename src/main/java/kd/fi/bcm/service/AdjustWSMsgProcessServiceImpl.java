package kd.fi.bcm.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.ClientViewProxy;
import kd.fi.bcm.business.websocket.BcmWebSocketCommand;
import kd.fi.bcm.formplugin.adjust.websocket.AdjustWebSocketCommandProcessor;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.InteractivePage;

/**
 * The message service of the adjustment pages (the entry page, its split screen and the split screen's bottom report): a
 * web socket message that a page received (AdjustWebSocketCommandProcessor's command, as text) is handed to the page it
 * names (its consumer's page id), whose interactive plug-ins deal with each of its commands, as the pages of one window
 * deal with a message sent among them (MainPage.disPatchMsg).
 */
public class AdjustWSMsgProcessServiceImpl {

    /**
     * Deals with the message on its page: the parameters parked on sending are taken back (dealConsumerWSOrder), then each
     * command goes to the page's interactive plug-ins (dealMsg, then afterDealMsg). Answers the actions the page made for
     * its client meanwhile (none when the page is no longer open).
     */
    public List<Object> dealMsg(String message) {
        BcmWebSocketCommand command = BcmWebSocketCommand.deSerializedBytes(message);
        IFormView view = command == null ? null : SessionManager.getCurrent().getView(command.getConsumer().getPageId());
        List<Object> actions = new ArrayList<>(8);
        if (view == null) {
            return actions;
        }
        AdjustWebSocketCommandProcessor.dealConsumerWSOrder(command);
        ClientViewProxy client = (ClientViewProxy) view.getService(IClientViewProxy.class);
        int sent = client.getActions().size();
        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
        for (Object tag : command.getCommandList()) {
            if (!(tag instanceof CommandParam)) {
                continue;
            }
            CommandParam commandParam = (CommandParam) tag;
            for (IFormPlugin plugin : proxy.getPlugIns()) {
                if (plugin instanceof InteractivePage) {
                    ((InteractivePage) plugin).dealMsg(commandParam);
                    ((InteractivePage) plugin).afterDealMsg(commandParam);
                }
            }
        }
        List<String> made = client.getActions();
        actions.addAll(made.subList(sent, made.size()));
        return actions;
    }
}
