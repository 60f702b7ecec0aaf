package net.minecraft.world.item;

/**
 * Stand-in for the game's ItemStack: a count of one item.
 */
public final class ItemStack {
	public static final ItemStack EMPTY = new ItemStack("minecraft:air", 0);

	private final String item;
	private final int count;

	public ItemStack(String item, int count) {
		this.item = item;
		this.count = count;
	}

	public boolean isEmpty() {
		return count <= 0 || item.equals("minecraft:air");
	}
}
