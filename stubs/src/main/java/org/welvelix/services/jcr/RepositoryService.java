// Stand-in for the platform's JCR repository service: hands out the one repository the host gives it.
package org.welvelix.services.jcr;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;

public class RepositoryService {

  private final Repository repository;

  public RepositoryService(Repository repository) {
    this.repository = repository;
  }

  public Repository getCurrentRepository() throws RepositoryException {
    if (repository == null) {
      throw new RepositoryException("No repository is set");
    }
    return repository;
  }
}
