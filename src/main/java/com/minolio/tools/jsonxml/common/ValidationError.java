/*
 * Abstract base for validation errors: each carries a criticality, which defaults to error when
 * none is given, and an optional Path, while subclasses supply the message text.
 */
package com.minolio.tools.jsonxml.common;

/**
 * Base class for describing validation errors
 */
public abstract class ValidationError {

    private CRITICALITY _criticality;
    private Path _path;
    public ValidationError(CRITICALITY criticality){
        _criticality = criticality != null ? criticality : CRITICALITY.error;
    }

    public ValidationError(CRITICALITY criticality, Path path) {
      this(criticality);
      if (path != null) {
          // Stores a new Path filled from the given one through copyPath instead of keeping the
          // caller's instance; a null path leaves the field null.
          _path = new Path(null);
          _path.copyPath(path);
      }
    }


    /**
     * Format error message.
     */
    public abstract String getMessage();

    public CRITICALITY getCriticality() {
        return _criticality;
    }

    public void setCriticality(CRITICALITY criticality) {
        _criticality = criticality;
    }

    public Path getPath() {
        return _path;
    }

    public void setPath(Path path) {
        Path p = new Path(null);
        p.copyPath(path);
        _path = p;
    }
}
