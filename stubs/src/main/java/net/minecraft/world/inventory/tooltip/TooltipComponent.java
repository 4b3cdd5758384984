// Stand-in for the game's TooltipComponent: extra tooltip content (none in this host).
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
