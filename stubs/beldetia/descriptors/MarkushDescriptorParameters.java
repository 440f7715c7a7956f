// Stand-in for the vendor toolkit's MarkushDescriptorParameters, written from its callers: passed to MarkushDescriptor only.
package beldetia.descriptors;

public class MarkushDescriptorParameters {
}
