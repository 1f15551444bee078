// Stand-in for the Predix Machine host: activates the adapter on a config file and takes commands from standard input.
package standin;

import com.ge.dspmicro.machineadapter.opcua.impl.OPCUAException;
import com.ge.dspmicro.machineadapter.opcua.impl.OPCUAMachineAdapterImpl;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;

import java.util.List;
import java.util.Scanner;
import java.util.UUID;

public class MachineHost implements IDataSubscriptionListener {

    private final UUID id = UUID.randomUUID();

    public static void main(String[] args) throws Exception {
        OPCUAMachineAdapterImpl adapter = new OPCUAMachineAdapterImpl();
        try {
            adapter.activate(args[0]);
        } catch (OPCUAException | IllegalStateException e) {
            System.out.println(e.getMessage() + (e.getCause() == null ? "" : ": " + e.getCause()));
            return;
        }
        MachineHost host = new MachineHost();
        Scanner in = new Scanner(System.in);
        for (String line; in.hasNextLine() && !(line = in.nextLine().trim()).equals("quit");) {
            String[] words = (line + " ").split("\\s+", 3);
            PDataNode node = adapter.getNodes().stream().filter(n -> n.getName().equals(words[1])).findFirst().orElse(null);
            IDataSubscription subscription = adapter.getSubscriptions().stream().filter(s -> s.getName().equals(words[1])).findFirst().orElse(null);
            if (!line.matches("(read|write|listen|unlisten|delete) .*")) {
                System.out.println("Unknown command");
            } else if (words[0].matches("read|write") ? node == null : subscription == null) {
                System.out.println("Unknown " + (words[0].matches("read|write") ? "node: " : "subscription: ") + words[1]);
            } else if (words[0].equals("read")) {
                PDataValue value = adapter.readData(node.getNodeId());
                System.out.println(value == null ? "No value" : words[1] + " = " + value.getValue() + " @ " + value.getTimestamp());
            } else if (words[0].equals("write")) {
                System.out.println(adapter.writeData(node.getNodeId(), new PEnvelope(parse(words[2].trim()))) ? "Written" : "Write failed");
            } else if (words[0].equals("listen")) {
                subscription.addDataSubscriptionListener(host);
            } else if (words[0].equals("unlisten")) {
                subscription.removeDataSubscriptionListener(host);
            } else {
                adapter.removeSubscription(subscription.getId());
            }
        }
        adapter.deactivate();
        System.out.println("Disconnected");
    }

    private static Object parse(String text) {
        if (text.matches("true|false")) {
            return Boolean.valueOf(text);
        }
        return text.matches("-?\\d+") ? Long.valueOf(text) : text.matches("-?\\d*\\.\\d+") ? Double.valueOf(text) : text;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public void onDataUpdate(IMachineAdapter machineAdapter, List<PDataValue> values) {
        for (PDataValue value : values) {
            if (value != null) {
                String name = machineAdapter.getNodes().stream().filter(n -> n.getNodeId().equals(value.getNodeId())).findFirst().get().getName();
                System.out.println(name + " = " + value.getValue() + " @ " + value.getTimestamp());
            }
        }
    }

    @Override
    public void onSubscriptionDelete(IMachineAdapter machineAdapter, UUID subscriptionId) {
        System.out.println("Subscription deleted: " + subscriptionId);
    }
}
