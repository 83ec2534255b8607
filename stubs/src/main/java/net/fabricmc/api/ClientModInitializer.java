package net.fabricmc.api;

/** Stand-in for the Fabric loader's client entrypoint type: the host calls onInitializeClient once. */
public interface ClientModInitializer {
    void onInitializeClient();
}
