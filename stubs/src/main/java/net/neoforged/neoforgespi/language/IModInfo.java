/* Stand-in for NeoForge's IModInfo: the version (a string here, standing in for an ArtifactVersion's toString). */
package net.neoforged.neoforgespi.language;

public interface IModInfo {
	String getVersion();
}
