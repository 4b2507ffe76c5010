// Stand-in for the platform: the design-time metadata of a query entity (its joined entities).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.JoinEntity;

public class QueryEntity {

    private final List<JoinEntity> joinEntitys = new ArrayList<>();

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }
}
