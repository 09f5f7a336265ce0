package brisato.hw;

/**
 * The kind of link a HardwareInterface drives.
 */
public enum HWType {
	/**
	 * Ordinals follow declaration order, so new constants belong at the end.
	 */
	eUSB, eRS232, eEMPTY
}
