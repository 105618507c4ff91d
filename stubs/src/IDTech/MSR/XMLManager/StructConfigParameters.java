// Stand-in for the IDTech uniMag reader SDK: the profile that auto-configuration finds.
package IDTech.MSR.XMLManager;

public class StructConfigParameters {
}
