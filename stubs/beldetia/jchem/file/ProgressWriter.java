// Stand-in for the vendor toolkit's ProgressWriter, written from its callers: a progress sink for long jobs.
package beldetia.jchem.file;

public interface ProgressWriter {
}
