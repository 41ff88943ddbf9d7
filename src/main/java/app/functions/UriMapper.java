package app.functions;

import app.promise.Mapper;

/**
 * A Mapper from one uri to another (e.g. a folder to the document made in it).
 */
public interface UriMapper extends Mapper {
}
