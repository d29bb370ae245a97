// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A server player: the server's side of the client's player, where that player stands. */
public class class_3222 extends class_1657 {
    public class_3244 field_13987;
    private final class_746 client;

    class_3222(class_746 client) {
        super(client.method_7334());
        this.client = client;
        method_5814(client.method_23317(), client.method_23318(), client.method_23321());
        method_36456(client.method_36454());
        method_36457(client.method_36455());
        field_13987 = new class_3244(this, client);
    }

    /** Sends the abilities to the client's player. */
    public void method_7355() {
        client.method_31549().field_7479 = method_31549().field_7479;
    }
}
