/* Stand-in for Forge's IModInfo: the version (a string here, standing in for an ArtifactVersion's toString). */
package net.minecraftforge.forgespi.language;

public interface IModInfo {
	String getVersion();
}
