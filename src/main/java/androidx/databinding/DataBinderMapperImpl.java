package androidx.databinding;

/** The merged mapper DataBindingUtil loads, which the data binding compiler would generate: the app's own mapper. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.bravavia.zanzan.DataBinderMapperImpl());
  }
}
