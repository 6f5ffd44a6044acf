/*
 * Declares how an event's location is described: a source parameter set goes in, and the region
 * code and the nearest big city's name, distance and orientation come out as strings.
 */
package cn.org.ralrivel.rts;

import cn.org.ralrivel.seis.SourceParam;

public interface LocationGis {
      public abstract void setSourceParam(SourceParam sp);
      public abstract String getLocationCode();

      public abstract String getNearestBigCityName();
      public abstract String getNearestBigCityDistance();
      public abstract String getNearestBigCityOrientation();
}
