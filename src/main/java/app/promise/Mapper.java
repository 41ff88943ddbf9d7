/*
 * Maps one Object to another, so callers must cast the result.
 */
package app.promise;

public interface Mapper
{
    Object map(Object e);
}
