// Stand-in for the vendor toolkit's HaltOnErrorOption, written from its callers.
package beldetia.sss.search.options;

/** Whether a search stops on the first error; DEFAULT halts except on Markush tables. */
public enum HaltOnErrorOption { YES, NO, DEFAULT }
