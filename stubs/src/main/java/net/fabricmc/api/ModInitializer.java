package net.fabricmc.api;

/**
 * Stand-in for Fabric Loader's ModInitializer: the host calls it once a mod is loaded.
 */
@FunctionalInterface
public interface ModInitializer {
	void onInitialize();
}
