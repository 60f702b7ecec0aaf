package net.minecraft.resources;

/**
 * Stand-in for the game's Identifier: a registry name such as minecraft:zombie.
 */
public record Identifier(String namespace, String path) {
	/**
	 * Reads "namespace:path"; a name without a namespace falls in minecraft.
	 */
	public static Identifier parse(String id) {
		int colon = id.indexOf(':');
		return colon < 0 ? new Identifier("minecraft", id) : new Identifier(id.substring(0, colon), id.substring(colon + 1));
	}

	public String getNamespace() {
		return namespace;
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
